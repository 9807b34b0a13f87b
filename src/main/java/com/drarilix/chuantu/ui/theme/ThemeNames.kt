/*
 * The lower-case names under which the screens use the palette and the reading themes of
 * Theme.kt. They live in their own file because Theme.kt's upper-case names compile to the same
 * JVM getters.
 */
package com.drarilix.chuantu.ui.theme

val brand = Brand
val paper = Paper
val cardWhite = CardWhite
val ink = Ink
val inkSoft = InkSoft
val line = Line
val moss = Moss
val readingThemes = ReadingThemes
