/*
 * Looks up the item at an index and returns its contentType, which may be null; an out-of-range
 * index throws.
 */
package com.drarilix.chuantu.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
