/*
 * Shows a section title that follows the shared search query state.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drarilix.chuantu.ui.components.SectionHeader

private class SearchHeaderItem(private val query: MutableState<String>) {
    @Composable
    /**
     * 章节标题：根据 [query] 在 "全部作品" / "搜索结果" 间切换。
     */
    operator fun LazyItemScope.invoke() {
        // Reading query.value here makes the title recompose on each edit, and text of only spaces
        // counts as blank, so it keeps 全部作品.
        SectionHeader(if (query.value.isBlank()) "全部作品" else "搜索结果")
    }
}
