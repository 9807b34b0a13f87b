/*
 * Fills a lazy-list slot with an EmptyBox. When query is blank it uses the first title and hint
 * pair, otherwise the second, with a button that clears the search. Both arguments test the same
 * condition, so they always come from one pair.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.drarilix.chuantu.ui.components.EmptyBox
import com.drarilix.chuantu.ui.theme.brand

@Composable
internal fun EmptyState(query: String, onClear: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyBox(
            if (query.isBlank()) "这里还没有书" else "没有找到匹配的书",
            if (query.isBlank()) "换个分类看看" else "换个关键词试试",
        )
        if (query.isNotBlank()) TextButton(onClick = onClear) { Text("清空搜索", color = brand) }
    }
}
