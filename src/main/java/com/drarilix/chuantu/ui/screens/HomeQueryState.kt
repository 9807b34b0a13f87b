/*
 * Each call creates a new state starting as an empty query, independent of any earlier call's
 * state.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object HomeQueryState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
