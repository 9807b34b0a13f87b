/*
 * What the narrator is doing: the loaded chapter, whether it speaks, and where it is.
 */
package com.drarilix.chuantu.tts

/**
 * chapterKey is "bookId:chapterNo", empty before anything is loaded. para is the paragraph and
 * sent the reading unit within it; index is that unit's place in the whole chapter (from 0) and
 * total the chapter's number of units.
 */
data class TtsState(
    val chapterKey: String = "",
    val playing: Boolean = false,
    val para: Int = 0,
    val sent: Int = 0,
    val index: Int = 0,
    val total: Int = 0,
    val rate: Float = 1f,
)
