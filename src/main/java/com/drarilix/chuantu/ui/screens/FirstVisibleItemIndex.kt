/*
 * Reads the list's first visible item index anew on every call, so callers get the live scroll
 * position.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.lazy.LazyListState

private class FirstVisibleItemIndex(private val listState: LazyListState) : () -> Int {
    override fun invoke(): Int = listState.firstVisibleItemIndex
}
