/*
 * Holds one book's catalog data in an immutable data class. Every field has a default, so an
 * instance can be built from partial data. It also derives a tag list that is never null and a
 * display text for the word count.
 */
package com.drarilix.chuantu.data

data class Book(
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val subtitle: String? = null,
    val description: String? = null,
    val tags: List<String>? = null,
    val category: String? = null,
    val channel: String? = null,
    val status: String? = null,
    val featured: Boolean = false,
    val chapterCount: Int = 0,
    val totalWords: Long = 0,
    val coverFrom: String? = null,
    val coverTo: String? = null,
    val latestChapter: Int = 0,
    val latestTitle: String? = null,
    val score: Double = 0.0,
    val readers: String? = null,
    val remote: Boolean = false,
    val signed: Int = 0
) {
    /**
     * 获取标签列表（tags 为 null 时返回空列表）
     */
    val tagList: List<String> get() = tags ?: emptyList()

    /**
     * 获取格式化的字数文本（如"127.0 万字"）
     */
    val wordsText: String get() {
        // Counts of 10000 or more are shown in units of 万 with one decimal place; for example,
        // 15000 becomes 1.5 万字, while 9999 stays 9999 字.
        return if (totalWords >= 10000) {
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            String.format("%.1f 万字", totalWords / 10000.0f)
        } else {
            "${totalWords} 字"
        }
    }

    /** 目录里的分类标签：分类，没有分类时取第一个标签。 */
    val tag: String get() = category ?: tagList.firstOrNull().orEmpty()
}
