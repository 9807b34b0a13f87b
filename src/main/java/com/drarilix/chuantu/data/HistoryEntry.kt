/*
 * Reading history record whose key pairs book id and chapter number.
 */
package com.drarilix.chuantu.data

/** One reading history record: the book and the chapter last read. */
data class HistoryEntry(
    val id: String = "",
    val title: String = "",
    val no: Int = 0,
    val chapterTitle: String = "",
    val t: Long = 0L,
) {
    /**
     * For id "b1" and no 3, key is "b1:3".
     */
    val key get() = "$id:$no"
}
