/*
 * Login availability flags; by default only phone login is on.
 */
package com.drarilix.chuantu.data

data class AuthConfig(
    val phoneReady: Boolean = true,
    val smsReady: Boolean = false,
    val devMode: Boolean = false,
    val wechatEnabled: Boolean = false,
    val wechatAppId: String = ""
)
