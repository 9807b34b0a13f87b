/*
 * Renders the book at a given index of items as a BookRow. A click on that row passes the book's
 * id to onOpenBook.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.ui.components.BookRow

private class BookItemContent(
    private val items: List<Book>,
    private val onOpenBook: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val book = items[index]
        // The click lambda captures this book, so it reports the id of the row that was drawn.
        BookRow(book) { onOpenBook(book.id) }
    }
}
