/*
 * Private callable object with no parameters; invoking it performs no action and returns Unit.
 */
package com.drarilix.chuantu

private object AppViewModelBindPhone : () -> Unit {
    override fun invoke() {}
}
