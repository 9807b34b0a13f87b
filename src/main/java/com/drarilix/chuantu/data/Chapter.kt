/*
 * One chapter's number, title and word count, each with a default.
 */
package com.drarilix.chuantu.data

data class Chapter(
    val no: Int = 0,
    val title: String = "",
    val words: Int = 0,
)
