/*
 * Phone input filter that drops every non-digit first and then truncates, so "138-0013" becomes
 * "1380013".
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.runtime.MutableState

/** 绑定手机号仅保留数字（最多 11 位）。 */
internal class MineBindPhoneFilter(
    private val bindPhone: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        bindPhone.value = v.filter { it.isDigit() }.take(11)
    }
}
