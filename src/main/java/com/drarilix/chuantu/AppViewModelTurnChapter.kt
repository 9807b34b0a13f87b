/*
 * Wraps a coroutine block that calls turnChapter(true, true) on the given AppViewModel.
 */
package com.drarilix.chuantu

import kotlinx.coroutines.CoroutineScope

private class AppViewModelTurnChapter(private val model: AppViewModel) {
    val block: suspend CoroutineScope.() -> Unit = { model.turnChapter(true, true) }
}
