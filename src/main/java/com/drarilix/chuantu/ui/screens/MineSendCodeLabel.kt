/*
 * Chooses the send-code button text from the sending flag and the bindLeft countdown.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

/** 发送验证码按钮文案（发送中 / 倒计时 / 获取验证码）。 */
@Composable
internal fun RowScope.MineSendCodeLabel(sendingCode: State<Boolean>, bindLeft: MutableIntState) {
    Text(
        text = when {
            // Sending is checked first, so it hides a positive countdown; a countdown of zero or
            // less shows the default prompt.
            sendingCode.value -> "发送中…"
            bindLeft.intValue > 0 -> "${bindLeft.intValue} 秒后重试"
            else -> "获取验证码"
        },
        fontSize = 12.sp
    )
}
