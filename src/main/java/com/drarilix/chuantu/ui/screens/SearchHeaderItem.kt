/*
 * Shows a section title that follows the search query.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.Composable
import com.drarilix.chuantu.ui.components.SectionHeader

/**
 * 章节标题：根据 [query] 在 "全部作品" / "搜索结果" 间切换。
 */
@Composable
internal fun ResultHeader(query: String) {
    // Text of only spaces counts as blank, so it keeps 全部作品.
    SectionHeader(if (query.isBlank()) "全部作品" else "搜索结果")
}
