/*
 * Private callable object taking a phone string; invoking it ignores the argument and returns
 * Unit.
 */
package com.drarilix.chuantu

private object AppViewModelSendCode : (String) -> Unit {
    override fun invoke(phone: String) {}
}
