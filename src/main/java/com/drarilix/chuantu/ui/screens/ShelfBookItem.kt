/*
 * Draws one shelf book row at a list index, with a progress caption from history and a click that
 * opens the book.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.data.HistoryEntry
import com.drarilix.chuantu.ui.components.BookRow

class ShelfBookItem(
    private val items: List<Book>,
    private val historyState: State<List<HistoryEntry>>,
    private val onOpenBook: (Book) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val b = items[index]
        // Reading historyState.value here makes the row recompose when history changes. The first
        // entry with a matching id is used, and no match gives a null caption.
        val lastEntry = historyState.value.firstOrNull { it.id == b.id }
        BookRow(
            b,
            lastEntry?.let { "读到 第${it.no}章 ${it.chapterTitle}" },
        ) { onOpenBook(b) }
    }
}
