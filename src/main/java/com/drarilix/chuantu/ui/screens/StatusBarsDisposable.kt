/*
 * Returns a DisposableEffectResult whose dispose resets the window's status and navigation bars to
 * the light appearance through WindowCompat's insets controller.
 */
package com.drarilix.chuantu.ui.screens

import android.view.View
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

/**
 * DisposableEffect handler — restores the light status / navigation bar
 * appearance when the reader screen leaves.
 */
internal fun StatusBarsDisposable(
    window: Window?,
    view: View,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // When the window is null, dispose does nothing.
        if (window != null) {
            val ctrl = WindowCompat.getInsetsController(window, view)
            ctrl.isAppearanceLightStatusBars = true
            ctrl.isAppearanceLightNavigationBars = true
        }
    }
}
