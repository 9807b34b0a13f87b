package com.drarilix.chuantu.ui.theme

import androidx.compose.ui.graphics.Color

/** 阅读舒适主题：paper 纸白 / eye 护眼 / night 夜间。 */
data class ReadingTheme(
    val key: String,
    val name: String,
    val bg: Color,        // 阅读正文区背景
    val text: Color,      // 正文主色
    val sub: Color,       // 次要/注释色
    val panel: Color,     // 阅读面板/控件底
    val divider: Color,
    val dark: Boolean,    // 是否为深色主题
)
