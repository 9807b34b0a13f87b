/*
 * When the owning effect leaves composition, this clears keep-screen-on from the window, and a
 * null window makes disposal do nothing.
 */
package com.drarilix.chuantu.ui.screens

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

private class WindowFlagReleaser(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
