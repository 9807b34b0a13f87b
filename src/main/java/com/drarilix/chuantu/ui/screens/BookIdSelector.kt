/*
 * Returns the id of whatever book it is given, acting as a Book-to-String function.
 */
package com.drarilix.chuantu.ui.screens

import com.drarilix.chuantu.data.Book

private object BookIdSelector : (Book) -> String {
    override fun invoke(book: Book): String = book.id
}
