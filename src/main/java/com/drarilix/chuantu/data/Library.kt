/*
 * Site header text, totals and book list; the defaults describe a library with no books.
 */
package com.drarilix.chuantu.data

data class Library(
    val siteName: String = "川途书城",
    val slogan: String = "好书在手，川途不孤",
    val totalBooks: Int = 0,
    val totalWords: Long = 0,
    val books: List<Book> = emptyList(),
)
