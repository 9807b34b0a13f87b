package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

import com.drarilix.chuantu.AppViewModel

/**
 * Per-paragraph click handler. During TTS playback, tapping a paragraph jumps the
 * narrator to that paragraph via `vm.seekPara`; otherwise toggles the chrome bars.
 */
internal fun ParagraphClick(
    ttsActive: Boolean,
    vm: AppViewModel,
    index: Int,
    barsVisible: MutableState<Boolean>,
): () -> Unit = {
    if (ttsActive) vm.seekPara(index) else barsVisible.value = !barsVisible.value
}
