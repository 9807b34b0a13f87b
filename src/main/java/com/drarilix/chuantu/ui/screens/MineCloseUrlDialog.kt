/*
 * Dismiss action for the base-URL dialog; it hides the dialog and leaves input untouched.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

/** Base URL 设置对话框关闭。 */
internal class MineCloseUrlDialog(
    private val showUrlDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUrlDialog.value = false
    }
}
