/*
 * Checks how Api builds requests and turns failures into messages, against a TestServer whose
 * replies are keyed by action. Each test sets replies, calls Api inside runBlocking, then checks
 * either the recorded requests or the message of the thrown ApiException. The test and Api share
 * one Prefs. The server's URL is stored there when the class is built, and tests change the token,
 * user and base URL on it directly. The form helper turns a POST body into a map, so the sent
 * fields can be compared whole.
 */
package com.drarilix.chuantu

import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.Api
import com.drarilix.chuantu.data.ApiException
import com.drarilix.chuantu.data.AuthConfig
import com.drarilix.chuantu.data.Prefs
import com.drarilix.chuantu.data.UserInfo
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The decoded form fields of a POST. */
internal fun RecordedRequest.form(): Map<String, String> =
    body.clone().readUtf8().split('&').filter { it.isNotEmpty() }.associate {
        // Each pair is cut at its first '=' and both halves are URL-decoded, so "p+w" comes back
        // as "p w". Reading a clone leaves the recorded body unread, so form() can be called on
        // the same request more than once.
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

/**
 * Robolectric supplies the application context that Prefs needs.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = TestServer()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext<ChuantuApp>())
    private val api = Api(prefs)
    /**
     * The server is started while the instance is built, so every test gets a fresh server that is
     * already bound; the returned root URL ends with '/'.
     */
    private val base = server.start()

    init { prefs.baseUrl = base }

    /**
     * Shutting down after each test frees the port and dispatcher before the next instance starts
     * its own server.
     */
    @After fun tearDown() = server.server.shutdown()

    /** The message of the ApiException the call throws, or null. */
    private fun error(call: suspend () -> Unit): String? =
        try { runBlocking { call() }; null } catch (e: ApiException) { e.message }

    @Test fun buildsTheEndpointAndSendsTheTokenOnlyOnPost() {
        // The doubled slash has to collapse: the expected path below is /app/api.php, not
        // /app//api.php.
        prefs.baseUrl = base + "app//"
        prefs.token = "tk"
        runBlocking {
            // linkedMapOf fixes the order of the query parameters, so the whole path string can be
            // compared.
            api.get("book", linkedMapOf("id" to "b1", "no" to "2"))
            api.post("login", mapOf("username" to "u", "password" to "p w"))
            prefs.token = ""
            api.post("me")
        }
        // The calls run one after another under runBlocking, so the recorded requests arrive in
        // call order: GET, then POST with a token, then POST with an empty token.
        val (get, post, anon) = server.requests
        assertEquals("/app/api.php?action=book&id=b1&no=2", get.path)
        assertNull(get.getHeader("X-Token"))
        assertEquals("/app/api.php?action=login", post.path)
        assertEquals("tk", post.getHeader("X-Token"))
        // The space in "p w" must survive form encoding on the way out and URLDecoder on the way
        // back.
        assertEquals(mapOf("username" to "u", "password" to "p w"), post.form())
        assertNull(anon.getHeader("X-Token"))
    }

    @Test fun transportFailuresBecomeUserMessages() {
        val offline = "网络连接失败，请检查网络或服务地址"
        // A blank body gives a message that names the HTTP status, here 200.
        server.replies["x"] = " "
        assertEquals("服务无响应（200）", error { api.get("x") })
        server.replies["x"] = "<html>oops</html>"
        assertEquals(offline, error { api.get("x") })
        // A JSON array instead of an object counts like HTML: the generic offline message, not a
        // parse error.
        server.replies["x"] = "[1]"
        assertEquals(offline, error { api.post("x") })
        // The count is taken before the ftp URL, so the assertion below shows the bad scheme is
        // refused before any request is sent.
        val sent = server.requests.size
        prefs.baseUrl = "ftp://host"
        assertEquals("服务地址无效：ftp://host", error { api.get("x") })
        assertEquals(sent, server.requests.size)
        // Starting a server and then shutting it down gives a real URL whose port refuses
        // connections.
        val closed = MockWebServer().apply { start() }
        prefs.baseUrl = closed.url("/").toString()
        closed.shutdown()
        assertEquals(offline, error { api.get("x") })
    }

    @Test fun refusalsUseTheServerMessageOrTheActionsDefault() {
        server.replies["login"] = """{"ok":false,"msg":"密码错误"}"""
        assertEquals("密码错误", error { api.login("u", "p") })
        server.replies["login"] = """{"ok":false,"msg":""}"""
        assertEquals("登录失败", error { api.login("u", "p") })
        // The reply has no ok field, so the message is null and the action's own default message
        // is used.
        server.replies["phone_send"] = """{"msg":null}""" // no ok counts as a refusal
        assertEquals("验证码发送失败", error { api.sendSmsCode("13800138000") })
        server.replies["library"] = """{"ok":false}"""
        assertEquals("请求失败", error { api.library() })
    }

    /**
     * Parsed flags fill the five constructor values in order. A null appId falls back to the
     * default. An unreadable reply yields AuthConfig() instead of throwing.
     */
    @Test fun authConfigReadsFlagsAndFallsBackToDefaults() {
        server.replies["auth_config"] =
            """{"ok":true,"phone":{"enabled":false,"smsReady":true,"dev":true},"wechat":{"enabled":true,"appId":"wx1"}}"""
        assertEquals(AuthConfig(false, true, true, true, "wx1"), runBlocking { api.authConfig() })
        server.replies["auth_config"] = """{"ok":true,"wechat":{"enabled":true,"appId":null}}"""
        assertEquals(AuthConfig(wechatEnabled = true), runBlocking { api.authConfig() })
        server.replies["auth_config"] = "down"
        assertEquals(AuthConfig(), runBlocking { api.authConfig() })
    }

    @Test fun logoutClearsTheSessionEvenWhenTheServerFails() {
        prefs.token = "tk"
        prefs.user = UserInfo("u")
        // An empty body makes the request fail, as in transportFailuresBecomeUserMessages, yet
        // logout neither throws nor keeps the session.
        server.replies["logout"] = ""
        runBlocking { api.logout() }
        assertEquals("tk", server.sent("logout").single().getHeader("X-Token"))
        assertEquals("", prefs.token)
        assertNull(prefs.user)
    }
}
