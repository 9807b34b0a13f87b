/*
 * Shared singleton whose invoke does nothing, for callers that need a () -> Unit.
 */
package com.drarilix.chuantu.ui.screens

/** [MineScreen] 中不做任何事的回调。 */
internal object MineNoOpCallback : () -> Unit {
    override fun invoke() {}
}
