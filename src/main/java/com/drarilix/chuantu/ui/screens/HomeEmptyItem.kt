/*
 * Fills a lazy-list slot with an EmptyBox. When queryText(queryState) is blank it uses the first
 * title and hint pair, otherwise the second. Both arguments test the same condition, so they
 * always come from one pair.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.drarilix.chuantu.ui.components.EmptyBox

private class HomeEmptyItem(private val queryState: MutableState<String>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        EmptyBox(
            if (queryText(queryState).isBlank()) "这里还没有书" else "没有找到匹配的书",
            if (queryText(queryState).isBlank()) "换个分类看看" else "换个关键词试试",
        )
    }
}
