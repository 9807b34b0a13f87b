/*
 * Copies each edit of the URL field into input unfiltered; the only blank check is in
 * MineUpdateBaseUrl.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

/** Base URL 输入框变更。 */
internal class MineInputChanged(private val input: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        input.value = value
    }
}
