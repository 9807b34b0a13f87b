/*
 * Immutable snapshot of an opened book: one fetched chapter's paragraphs plus metadata for every
 * chapter.
 */
package com.drarilix.chuantu

import com.drarilix.chuantu.data.Chapter

/** 一次打开的书籍：当前已取到的章正文、全部章节元数据与目录。 */
data class ReaderSession(
    val bookId: String,
    val bookTitle: String,
    val author: String,
    val chapterNo: Int,
    val chapterTitle: String,
    val paragraphs: List<String>,
    val chapters: List<Chapter>,
    val hasPrev: Boolean,
    val hasNext: Boolean,
) {
    /**
     * Computed from chapters on every read, so it is 0 when the list is empty.
     */
    val chapterCount: Int get() = chapters.size
}
