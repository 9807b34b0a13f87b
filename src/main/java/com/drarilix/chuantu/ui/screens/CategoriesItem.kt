/*
 * Renders the category labels as a scrolling row of chips tied to one shared selection state.
 * Tapping a chip writes its label into that state, so every chip recomposes and marks itself
 * selected when its label equals the stored value.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private class CategoriesItem(
    private val categories: List<String>,
    private val category: MutableState<String>,
) {
    @Composable
    /**
     * 分类筛选条：点击改变 [category]。由 HomeScreen 的列表 item 调用。
     */
    operator fun LazyItemScope.invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no key, chips are tracked by position, and duplicate labels would both show as
            // selected.
            items(categories) { c ->
                CategoryChip(c, selected = c == category.value, onClick = { category.value = c })
            }
        }
    }
}
