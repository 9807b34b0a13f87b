/*
 * Dismiss action for the bind-phone dialog; it hides the dialog without clearing bindPhone or
 * bindCode.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

/** 关闭绑定手机号对话框。 */
internal class MineDismissBindDialog(
    private val showBindDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBindDialog.value = false
    }
}
