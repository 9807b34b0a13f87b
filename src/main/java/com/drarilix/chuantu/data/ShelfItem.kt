/*
 * Pairs a book with an optional reading-progress entry for shelf display.
 */
package com.drarilix.chuantu.data

data class ShelfItem(val book: Book, val progress: HistoryEntry?)
