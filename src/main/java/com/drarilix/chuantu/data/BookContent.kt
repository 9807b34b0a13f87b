/*
 * Holds a book's metadata, its chapter list and each chapter's paragraphs, with lookups for
 * reading and moving between chapters by number.
 */
package com.drarilix.chuantu.data

data class BookContent(
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val subtitle: String? = null,
    val description: String? = null,
    val tags: List<String>? = null,
    val category: String? = null,
    val status: String? = null,
    val chapterCount: Int = 0,
    val totalWords: Long = 0,
    val coverFrom: String? = null,
    val coverTo: String? = null,
    val volumes: List<Volume>? = null,
    val chapters: List<Chapter> = emptyList(),
    val content: Map<String, List<String>> = emptyMap(),
) {
    /**
     * Keys are the chapter number as a decimal string, so chapter 3 reads key "3"; a missing key
     * yields an empty list.
     */
    fun paragraphsOf(no: Int): List<String> = content[no.toString()].orEmpty()
    fun chapter(no: Int): Chapter? = chapters.firstOrNull { it.no == no }
    /**
     * Gives 0 when there are no chapters.
     */
    fun firstChapterNo(): Int = chapters.firstOrNull()?.no ?: 0
    /**
     * Assumes chapters are sorted by ascending number, since the first match in list order is
     * taken as the next one.
     */
    fun nextNo(no: Int): Int? = chapters.firstOrNull { it.no > no }?.no
    fun prevNo(no: Int): Int? = chapters.lastOrNull { it.no < no }?.no

    /** 正文来源给出的分类标签，取法同 Book.tag。 */
    val sourceTag: String get() = category ?: tags?.firstOrNull().orEmpty()
    val summary: String get() = description ?: subtitle.orEmpty()
}
