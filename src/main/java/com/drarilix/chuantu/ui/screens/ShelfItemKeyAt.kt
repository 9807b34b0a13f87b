/*
 * Maps a list index to its item's key; out-of-range indices throw.
 */
package com.drarilix.chuantu.ui.screens

class ShelfItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
