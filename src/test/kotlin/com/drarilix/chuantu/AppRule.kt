package com.drarilix.chuantu

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.Prefs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's server in tests: a MockWebServer that answers each action with the JSON set in
 * [replies] (an empty library and a refusal by default) and keeps what the app sent in [requests].
 */
class TestServer {
    val server = MockWebServer()
    val replies = mutableMapOf("library" to """{"ok":true,"books":[]}""")
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val action = request.requestUrl?.queryParameter("action")
                return MockResponse().setBody(replies[action] ?: """{"ok":false,"msg":"未设置：$action"}""")
            }
        }
        server.start()
        return server.url("/").toString()
    }

    fun sent(action: String) = requests.filter { it.requestUrl?.queryParameter("action") == action }
}

/** Points the app at a [TestServer], then starts MainActivity as the launcher does. */
class AppRule : TestRule {
    val backend = TestServer()
    val compose = createAndroidComposeRule<MainActivity>()

    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                Prefs(ApplicationProvider.getApplicationContext()).baseUrl = backend.start()
                try { inner.evaluate() } finally { backend.server.shutdown() }
            }
        }
    }

    fun waitForText(text: String, timeout: Long = 5_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(text: String) = compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }
}
