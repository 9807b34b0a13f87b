/*
 * Reads the ok and msg fields from Gson response objects.
 */
package com.drarilix.chuantu.data

import com.google.gson.JsonObject

/**
 * A missing ok counts as false.
 */
fun JsonObject.ok() = runCatching { get("ok").asBoolean }.getOrDefault(false)
/**
 * A missing, JSON null or blank msg yields def.
 */
fun JsonObject.msgOrDefault(def: String = "请求失败") =
    get("msg")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() } ?: def
