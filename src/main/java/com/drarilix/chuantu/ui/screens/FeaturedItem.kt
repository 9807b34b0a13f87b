/*
 * Renders the featured books as a horizontally scrolling row of cards inside one lazy-list item,
 * padded 16dp at the edges with 12dp gaps, and passes the tapped book's id to the callback.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.drarilix.chuantu.data.Book

private class FeaturedItem(
    private val featured: List<Book>,
    private val onOpenBook: (String) -> Unit,
) {
    @Composable
    /**
     * 精选横滑区：从 [featured] 渲染作品卡，点击调 [onOpenBook]。由 HomeScreen 的列表 item 调用。
     */
    operator fun LazyItemScope.invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by bookId keeps each card's state tied to its book when the list changes
            // order, and Compose rejects duplicate keys.
            items(featured, key = { it.bookId }) { book ->
                FeatureCard(book, onClick = { onOpenBook(book.bookId) })
            }
        }
    }
}
