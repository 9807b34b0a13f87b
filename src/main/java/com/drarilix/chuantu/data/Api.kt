/*
 * Wraps HTTP calls to a backend script so that callers get parsed JSON objects or a thrown
 * ApiException. Both get and post build their URL through endpoint from the base address stored in
 * prefs, run the blocking call on the IO dispatcher, and send every failure through execute, which
 * reduces network and parse errors to one user-facing message. The action methods then test the
 * reply with ok() and either throw with msgOrDefault's text or read typed data out with gson. Only
 * post attaches the stored token, and logout clears the token and user from prefs whatever the
 * server replies.
 *
 * Reads the ok and msg fields from Gson response objects.
 */
package com.drarilix.chuantu.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A missing ok counts as false.
 */
fun JsonObject.ok() = runCatching { get("ok").asBoolean }.getOrDefault(false)
/**
 * A missing, JSON null or blank msg yields def.
 */
fun JsonObject.msgOrDefault(def: String = "请求失败") =
    get("msg")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() } ?: def

/**
 * Talks to the php backend (api.php).
 * Token auth is sent via the X-Token header.
 */
class Api(private val prefs: Prefs) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val gson: Gson = Gson()

    private fun endpoint(action: String, params: Map<String, String>): String {
        // Trimming trailing slashes keeps the path single-slashed, so a base ending in "/app/"
        // becomes ".../app/api.php" rather than ".../app//api.php".
        val base = prefs.baseUrl.trimEnd('/') + "/api.php"
        // A malformed or non-http(s) address yields null here, so the failure is raised before any
        // request is built.
        val httpUrl = base.toHttpUrlOrNull()
            ?: throw ApiException("服务地址无效：${prefs.baseUrl}")
        // The action always comes first in the query, and the extra params follow in the map's
        // iteration order.
        val builder = httpUrl.newBuilder().addQueryParameter("action", action)
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    private fun execute(request: Request): JsonObject {
        // Any exception is caught here, including one from asJsonObject when the reply is valid
        // JSON but not an object, such as an array.
        val result = runCatching {
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The HTTP status is never checked on its own, so a non-2xx reply with a JSON body
                // is parsed and returned like a success.
                if (body.isBlank()) throw ApiException("服务无响应（${resp.code}）")
                JsonParser.parseString(body).asJsonObject
            }
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            // An ApiException keeps its own text, but every other error is replaced by the generic
            // network message and its cause is dropped.
            throw (if (e is ApiException) e else ApiException("网络连接失败，请检查网络或服务地址"))
        }
        return result.getOrThrow()
    }

    /** GET action?params — returns the JSON object reply. */
    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JsonObject =
        withContext(Dispatchers.IO) {
            // GET requests carry no X-Token header, so any action that needs the token must go
            // through post.
            val request = Request.Builder().url(endpoint(action, params)).get().build()
            execute(request)
        }

    /** POST action with form fields. */
    suspend fun post(action: String, fields: Map<String, String> = emptyMap()): JsonObject =
        withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
            fields.forEach { (k, v) -> form.add(k, v) }
            val request = Request.Builder()
                .url(endpoint(action, emptyMap()))
                .post(form.build())
                .also { b -> if (prefs.token.isNotEmpty()) b.header("X-Token", prefs.token) }
                .build()
            execute(request)
        }

    // ---- library ----

    suspend fun library(): Library {
        val j = get("library")
        if (!j.ok()) throw ApiException(j.msgOrDefault())
        // A missing or unparsable books field produces an empty library instead of an error.
        val books = runCatching {
            gson.fromJson(j.get("books"), Array<Book>::class.java).toList()
        }.getOrDefault(emptyList())
        return Library(books = books)
    }

    /** Fetch one full book; null when the server refuses or the reply can't be parsed. */
    suspend fun remoteBook(id: String): BookContent? {
        val j = get("book", mapOf("id" to id))
        if (!j.ok()) return null
        return runCatching { gson.fromJson(j.get("book"), BookContent::class.java) }.getOrNull()
    }

    // ---- auth ----

    suspend fun login(username: String, password: String): JsonObject {
        val j = post("login", mapOf("username" to username, "password" to password))
        if (!j.ok()) throw ApiException(j.msgOrDefault("登录失败"))
        return j
    }

    suspend fun register(username: String, password: String, nickname: String): JsonObject {
        val j = post("register", mapOf("username" to username, "password" to password, "nickname" to nickname))
        if (!j.ok()) throw ApiException(j.msgOrDefault("注册失败"))
        return j
    }

    suspend fun logout() {
        // A failed server call is ignored, so the local sign-out below always runs.
        runCatching { post("logout") }
        prefs.token = ""
        prefs.user = null
    }

    // ---- phone & WeChat login ----

    /** Which alternative sign-in methods are switched on server-side. */
    suspend fun authConfig(): AuthConfig {
        // Any failure, network errors included, falls back to AuthConfig(), and ok() is not
        // checked. When the phone object is missing, phoneReady defaults to true while every
        // other flag defaults to false.
        return runCatching {
            val j = get("auth_config")
            val phone = j.getAsJsonObject("phone")
            val wechat = j.getAsJsonObject("wechat")
            AuthConfig(
                phoneReady = phone?.get("enabled")?.asBoolean ?: true,
                smsReady = phone?.get("smsReady")?.asBoolean ?: false,
                devMode = phone?.get("dev")?.asBoolean ?: false,
                wechatEnabled = wechat?.get("enabled")?.asBoolean ?: false,
                wechatAppId = wechat?.get("appId")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
            )
        }.getOrDefault(AuthConfig())
    }

    /** Request an SMS code. Returns the dev code if the server sends one. */
    suspend fun sendSmsCode(phone: String, scene: String = "login"): String? {
        val j = post("phone_send", mapOf("phone" to phone, "scene" to scene))
        if (!j.ok()) throw ApiException(j.msgOrDefault("验证码发送失败"))
        // A devCode that is absent or JSON null returns null.
        return j.get("devCode")?.takeIf { !it.isJsonNull }?.asString
    }

    suspend fun phoneLogin(phone: String, code: String): JsonObject {
        val j = post("phone_login", mapOf("phone" to phone, "code" to code))
        if (!j.ok()) throw ApiException(j.msgOrDefault("登录失败"))
        return j
    }

    suspend fun wechatLogin(code: String): JsonObject {
        val j = post("wechat_login", mapOf("code" to code))
        if (!j.ok()) throw ApiException(j.msgOrDefault("微信登录失败"))
        return j
    }

    suspend fun bindPhone(phone: String, code: String): JsonObject {
        val j = post("phone_bind", mapOf("phone" to phone, "code" to code))
        if (!j.ok()) throw ApiException(j.msgOrDefault("手机号绑定失败"))
        return j
    }

    /** Fetch the current user; fails when the token is no longer valid. */
    suspend fun me(): JsonObject {
        val j = post("me")
        if (!j.ok()) throw ApiException(j.msgOrDefault("登录已过期"))
        return j
    }

    // ---- library sync ----

    /** Save library data. Returns the server's updatedAt. */
    suspend fun save(data: JsonObject): Long {
        // The whole library object is sent as one JSON string in the form field "data".
        val j = post("save", mapOf("data" to gson.toJson(data)))
        if (!j.ok()) throw ApiException(j.msgOrDefault("同步失败"))
        // A reply without updatedAt returns 0.
        return j.get("updatedAt")?.asLong ?: 0L
    }

    /** Best-effort: report a hit for a book number. */
    suspend fun hit(bookId: String, no: Int) {
        // Every error is swallowed, and the number is sent as its decimal string.
        runCatching { get("hit", mapOf("book" to bookId, "no" to no.toString())) }
    }
}
