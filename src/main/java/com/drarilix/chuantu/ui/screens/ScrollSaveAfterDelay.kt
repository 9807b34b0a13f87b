/*
 * Saves the reading position for the session's current chapter after a pause.
 */
package com.drarilix.chuantu.ui.screens

import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.ReaderSession

import kotlinx.coroutines.delay

private class ScrollSaveAfterDelay(
    private val vm: AppViewModel,
    private val current: ReaderSession,
) : suspend (Int) -> Unit {
    override suspend fun invoke(firstVisible: Int) {
        // Wait before saving so that rapid scrolling only stores the last position
        delay(700)
        // The stored index is one less than the first visible item, with a floor of zero, so index
        // 5 saves 4 and index 0 saves 0.
        vm.saveScroll(current.bookId, current.chapterNo, (firstVisible - 1).coerceAtLeast(0))
    }
}
