/*
 * Ignores its argument and always returns null, so every item gets the same null result.
 */
package com.drarilix.chuantu.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
