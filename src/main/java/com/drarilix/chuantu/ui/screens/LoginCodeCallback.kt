/*
 * Send-code result callback that restarts the 60-second resend countdown and, for a non-null
 * string, fills the code field with it.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** [LoginScreen] 发送验证码回调。 */
internal class LoginCodeCallback(
    private val countdown: MutableIntState,
    private val code: MutableState<String>
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        countdown.intValue = 60
        if (s != null) code.value = s
    }
}
