/*
 * Each call creates a new state starting at 推荐, the same text as the first label in the sort row.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object HomeSortState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("推荐")
}
