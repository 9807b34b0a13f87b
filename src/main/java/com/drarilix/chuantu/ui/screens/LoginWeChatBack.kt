/*
 * Wraps onBack as a named function object that only forwards the call.
 */
package com.drarilix.chuantu.ui.screens

/** [LoginScreen] 微信登录流程中回调 onBack。 */
internal class LoginWeChatBack(
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() = onBack()
}
