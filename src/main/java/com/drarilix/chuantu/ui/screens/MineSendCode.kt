/*
 * Requests a code for the typed phone with purpose "bind", passing a new MineSendCodeCallback over
 * the same bindLeft and bindCode states so the reply updates this dialog's countdown and code
 * field.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drarilix.chuantu.AppViewModel

/** [MineScreen] 发送绑定验证码。 */
internal class MineSendCode(
    private val vm: AppViewModel,
    private val bindPhone: MutableState<String>,
    private val bindLeft: MutableIntState,
    private val bindCode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        vm.sendCode(bindPhone.value, "bind", MineSendCodeCallback(bindLeft, bindCode))
    }
}
