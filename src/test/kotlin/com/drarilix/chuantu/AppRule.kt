package com.drarilix.chuantu

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.Prefs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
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

/**
 * Points the app at a [TestServer], runs [setUp] (server replies, stored prefs), then starts
 * MainActivity as the launcher does.
 */
class AppRule(private val setUp: AppRule.() -> Unit = {}) : TestRule {
    val backend = TestServer()
    val compose = createAndroidComposeRule<MainActivity>()
    val prefs get() = Prefs(ApplicationProvider.getApplicationContext())

    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                prefs.baseUrl = backend.start()
                setUp()
                // A process holds one Application; the view model factory caches the first one
                // statically, so each test, with its own Application, starts without it.
                ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
                try { inner.evaluate() } finally { backend.server.shutdown() }
            }
        }
    }

    /** Lazy lists keep removed items for reuse, unplaced: only placed nodes are on screen. */
    fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().any { it.layoutInfo.isPlaced }

    fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performClick()
    }

    fun clickDesc(description: String) = compose.onAllNodesWithContentDescription(description)[0].performClick()

    /** Types into the field labelled [label], or into the screen's only field when it is null. */
    fun type(label: String?, text: String) =
        compose.onNode(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true))
            .performTextReplacement(text)

    fun fieldText(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
        .fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** What the app's narrator has spoken so far. */
    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    /** The system back. */
    fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Runs the main looper's delayed work, such as the view model's debounced push. */
    fun passTime(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Idles the app (main looper and Compose) until [condition] holds; network replies take real time. */
    fun waitUntil(what: String = "condition", timeout: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "still waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String) = waitUntil("text $text") { shows(text) }

    fun waitForToast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }
}
