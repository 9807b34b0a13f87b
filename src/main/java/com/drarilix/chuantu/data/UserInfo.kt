/*
 * The signed-in account as the server's "user" object gives it; Prefs keeps it as JSON.
 */
package com.drarilix.chuantu.data

data class UserInfo(
    val username: String = "",
    val nickname: String? = null,
    val phone: String = "",
)
