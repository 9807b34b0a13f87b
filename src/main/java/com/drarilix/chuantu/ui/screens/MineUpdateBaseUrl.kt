/*
 * Confirm action for the base-URL dialog: blank input is not passed to updateBaseUrl, but the
 * dialog closes either way.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.chuantu.AppViewModel

/** [MineScreen] Base URL 设置对话框确认。 */
internal class MineUpdateBaseUrl(
    private val vm: AppViewModel,
    private val input: MutableState<String>,
    private val showUrlDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (input.value.isNotBlank()) {
            vm.updateBaseUrl(input.value)
        }
        showUrlDialog.value = false
    }
}
