/*
 * Each call writes its fixed option into the shared sort state, replacing the earlier value, and
 * repeat calls change nothing.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

private class SortSelect(
    private val item: String,
    private val sort: MutableState<String>,
) {
    operator fun invoke() {
        sort.value = item
    }
}
