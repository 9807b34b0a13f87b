/*
 * Renders the category labels as a scrolling row of chips. Tapping a chip hands its label to
 * onSelect, and each chip marks itself selected when its label equals the selected one.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * 分类筛选条：点击把分类交给 [onSelect]。由 HomeScreen 的列表 item 调用。
 */
@Composable
internal fun CategoryRow(categories: List<String>, selected: String, onSelect: (String) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no key, chips are tracked by position, and duplicate labels would both show as
        // selected.
        items(categories) { c ->
            CategoryChip(c, selected = c == selected, onClick = { onSelect(c) })
        }
    }
}
