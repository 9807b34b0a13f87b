/*
 * Key function that ignores its item and always returns null.
 */
package com.drarilix.chuantu.ui.screens

object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
