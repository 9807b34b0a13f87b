/*
 * Renders the featured books as a horizontally scrolling row of cards inside one lazy-list item,
 * padded 16dp at the edges with 12dp gaps, and passes the tapped book's id to the callback.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.drarilix.chuantu.data.Book

/**
 * 精选横滑区：从 [featured] 渲染作品卡，点击调 [onOpenBook]。由 HomeScreen 的列表 item 调用。
 */
@Composable
internal fun FeaturedRow(featured: List<Book>, onOpenBook: (String) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying by id keeps each card's state tied to its book when the list changes
        // order, and Compose rejects duplicate keys.
        items(featured, key = { it.id }) { book ->
            FeatureCard(book, onClick = { onOpenBook(book.id) })
        }
    }
}
