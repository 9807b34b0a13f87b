/*
 * Code input filter that keeps only digits, then the first six, so "code: 1234567" becomes
 * "123456".
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

/** 绑定验证码仅保留数字（最多 6 位）。 */
internal class MineBindCodeFilter(
    private val bindCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        bindCode.value = v.filter { it.isDigit() }.take(6)
    }
}
