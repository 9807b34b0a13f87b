/*
 * Submits the current bindPhone and bindCode to vm.bindPhone with a MineBindDone on the same
 * showBindDialog, so the dialog is closed by that callback and not here.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.chuantu.AppViewModel

/** [MineScreen] 确认绑定：调用 ViewModel 绑定手机号。 */
internal class MineBindAction(
    private val vm: AppViewModel,
    private val bindPhone: MutableState<String>,
    private val bindCode: MutableState<String>,
    private val showBindDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        vm.bindPhone(bindPhone.value, bindCode.value, MineBindDone(showBindDialog))
    }
}
