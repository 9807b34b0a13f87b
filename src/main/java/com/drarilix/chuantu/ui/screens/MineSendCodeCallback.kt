/*
 * Bind-code reply callback that restarts the 60-second countdown in bindLeft, which
 * MineSendCodeLabel displays, and auto-fills bindCode when the reply is non-null.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** [MineScreen] 发送绑定验证码回调。 */
internal class MineSendCodeCallback(
    private val bindLeft: MutableIntState,
    private val bindCode: MutableState<String>
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        bindLeft.intValue = 60
        if (s != null) bindCode.value = s
    }
}
