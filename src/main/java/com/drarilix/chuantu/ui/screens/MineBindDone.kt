/*
 * Completion callback that MineBindAction passes to vm.bindPhone; invoking it hides the bind
 * dialog.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

/** 绑定完成后关闭对话框。 */
internal class MineBindDone(
    private val showBindDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBindDialog.value = false
    }
}
