/*
 * Each call creates a new state starting at the 全部 category, so callers must keep one instance to
 * share it.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object HomeCategoryState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("全部")
}
