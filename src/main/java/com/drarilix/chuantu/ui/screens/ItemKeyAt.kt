/*
 * Turns an index into a key by looking up that item and applying key; an index outside items
 * throws.
 */
package com.drarilix.chuantu.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
