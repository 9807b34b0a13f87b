/*
 * Defines the app's shared palette, a light Material 3 color scheme and a typography set, which
 * ChuantuTheme hands to MaterialTheme for the whole UI. The reading themes are a separate list of
 * ReadingTheme values that callers look up by key, so changing them never touches the Material
 * scheme. Neutral colors declared here feed both LightColors and other screens directly.
 */
package com.drarilix.chuantu.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 品牌主色 / 中性色 / 辅助色
val Brand = Color(0xFFFF5000)          // 暖橙作品牌主色
val BrandDeep = Color(0xFFC93A00)      // 按下态
val Paper = Color(0xFFF8F3EA)          // 纸张质感背景
val CardWhite = Color(0xFFFFFDF9)
val Ink = Color(0xFF241E18)            // 主文本：深墨色
val InkSoft = Color(0xFF7C7065)        // 次文：柔和色
val Line = Color(0xFFE8DECE)           // 分隔线
val Moss = Color(0xFF2E7D5B)           // 辅助绿
val Brand500 = Color(0xFFFF7433)       // 浅一档的品牌色：封面占位
val Ink3 = Color(0xFF5C5147)           // 墨色梯度：由深到浅
val Ink4 = Color(0xFF9A8E80)
val Ink5 = Color(0xFFA89C8E)
/**
 * Maps the brand and neutral colors onto Material roles: background is Paper, surface is
 * CardWhite, outline is Line and secondary is Moss. Any role not listed keeps the lightColorScheme
 * default.
 */
private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE4D8),
    onPrimaryContainer = Color(0xFF5B1A00),
    secondary = Moss,
    onSecondary = Color.White,
    background = Paper,
    onBackground = Ink,
    surface = CardWhite,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF1E8DB),
    onSurfaceVariant = InkSoft,
    error = Color(0xFFB3261E),
    outline = Line,
)

// 字体层次：标题用衬线，其余用系统默认字体，通过字号/字重区分。
private val AppTypography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, lineHeight = 32.sp),
    titleLarge = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
)

/**
 * The same scheme applies whatever the system dark setting is. Typography styles left out of
 * AppTypography keep Material 3 defaults.
 */
@Composable
fun ChuantuTheme(content: @Composable () -> Unit) {
    // 整体使用浅色主题
    MaterialTheme(colorScheme = LightColors, typography = AppTypography, content = content)
}

/** 阅读舒适主题集合。 */
val ReadingThemes = listOf(
    ReadingTheme("paper", "纸白", Color(0xFFF7F1E3), Color(0xFF2B2620), Color(0xFF8A7F6E), Color(0xFFEFE6D6), Color(0xFFE2D6C3), false),
    ReadingTheme("eye", "护眼", Color(0xFFDCE8D3), Color(0xFF28372A), Color(0xFF5F7264), Color(0xFFCFDEC5), Color(0xFFC0D2B6), false),
    ReadingTheme("night", "夜间", Color(0xFF14171B), Color(0xFFB9BFC8), Color(0xFF6E7783), Color(0xFF1D2228), Color(0xFF2A313A), true),
)

/**
 * An unknown key falls back to the first list entry, "paper": readingTheme("sepia") and
 * readingTheme("") both return paper. Reordering ReadingThemes changes this default.
 */
fun readingTheme(key: String): ReadingTheme = ReadingThemes.firstOrNull { it.key == key } ?: ReadingThemes[0]

/** 解析 hex 颜色；空/非法返回 fallback（默认品牌色）。 */
fun parseColor(hex: String?, fallback: Color = Brand): Color =
    if (hex.isNullOrBlank()) fallback else try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Throwable) { fallback }
