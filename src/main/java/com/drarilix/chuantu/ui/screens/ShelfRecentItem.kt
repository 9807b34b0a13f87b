/*
 * Draws one recent-reading row at a list index, matching the history entry to its book by id and
 * continuing reading on click.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.data.HistoryEntry

class ShelfRecentItem(
    private val items: List<HistoryEntry>,
    private val books: List<Book>,
    private val onContinue: (Book, HistoryEntry) -> Unit,
    private val onOpenBook: (Book) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val h = items[index]
        val b = books.firstOrNull { it.id == h.id }
        RecentRow(
            entry = h,
            book = b,
            onClick = {
                if (b != null) onContinue(b, h)
            },
        )
    }
}
