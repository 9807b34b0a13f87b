/*
 * Renders one book of the list as a BookRow. A click on that row passes the book's
 * id to onOpenBook.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.Composable

import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.ui.components.BookRow

@Composable
internal fun BookItem(book: Book, onOpenBook: (String) -> Unit) {
    // The click lambda captures this book, so it reports the id of the row that was drawn.
    BookRow(book) { onOpenBook(book.id) }
}
