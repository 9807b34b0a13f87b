/*
 * Drives AppViewModel directly against a TestServer. The constructor starts the server, points
 * Prefs at it, builds the model and collects the model's messages into toasts. Tests call model
 * methods, then pump the Robolectric main looper with waitUntil while network work finishes. They
 * then check the model's state, its prefs and the requests the server recorded. tearDown stops the
 * collector and the server, then drains pending Compose work before the next test.
 */
package com.drarilix.chuantu

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<ChuantuApp>()
    private val server = TestServer()
    private val vm: AppViewModel
    private val toasts = mutableListOf<String>()
    /**
     * With Unconfined, the collector runs on whichever thread resumes it, so collecting needs no
     * looper turns; tearDown cancels the scope.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined)

    init {
        Prefs(app).baseUrl = server.start()
        vm = AppViewModel(app)
        // An Unconfined launch runs at once up to the suspension in collect, so the collector is
        // subscribed before any test calls the model.
        collector.launch { vm.messages.collect { toasts += it } }
    }

    @After fun tearDown() {
        collector.cancel()
        server.server.shutdown()
        // The model's Compose state was written outside any composition: let Compose's pending
        // snapshot notification run now, before the looper is reset for the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Lets IO work finish and the main looper run its answers until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            // idle() runs only the main-looper work that is due now; the sleep below gives
            // OkHttp's threads time to answer and post their results back.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The deadline is in wall-clock time because the replies come from a real socket.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * The two flags guard separate groups of calls: sendCode uses sendingCode, while phoneLogin
     * and bindPhone share authBusy.
     */
    private fun busy() = vm.sendingCode.value || vm.authBusy.value
    /** The distinct form contents posted for [action] (a transport retry re-posts the same form). */
    private fun posted(action: String) = server.sent(action).map { it.form() }.distinct()

    /**
     * Checks that phone numbers and codes are validated. "12800138000" has 11 digits and is still
     * refused, so the check is more than a length test. Each bad input gives one toast, in call
     * order, and never sets a busy flag.
     */
    @Test fun badNumbersAndCodesAreRejectedWithoutARequest() {
        val phone = "请输入正确的 11 位手机号"
        val code = "请输入 6 位验证码"
        vm.sendCode("1380013800")
        vm.sendCode("12800138000")
        vm.phoneLogin("1380013800a", "123456")
        vm.phoneLogin("13800138000", "12345")
        vm.bindPhone("138001380001", "123456")
        vm.bindPhone("13800138000", "12a456")
        assertFalse(busy())
        assertEquals(listOf(phone, phone, phone, code, phone, code), toasts)
        // The model fetches the library by itself on creation; that must be the only request, and
        // it is awaited so it gets recorded.
        waitUntil { server.requests.isNotEmpty() && !vm.loadingLibrary.value }
        assertEquals(listOf("library"), server.requests.map { it.requestUrl?.queryParameter("action") })
    }

    @Test fun repeatedCallsAreIgnoredWhileARequestIsInFlight() {
        server.replies["phone_send"] = """{"ok":true,"devCode":"123456"}"""
        server.replies["phone_login"] = """{"ok":true,"token":"tk","user":{"username":"u","phone":"13800138000"}}"""
        var devCode: String? = null
        // The number is trimmed, the "bind" scene is sent with it, and the callback receives the
        // devCode from the reply.
        vm.sendCode(" 13800138000 ", "bind") { devCode = it }
        // This idle lets the first call raise sendingCode before the second call, which is dropped
        // without a toast or a request.
        shadowOf(Looper.getMainLooper()).idle()
        vm.sendCode("13900139000")
        assertTrue(vm.sendingCode.value)
        waitUntil { !busy() }
        assertEquals("123456", devCode)
        assertEquals(listOf(mapOf("phone" to "13800138000", "scene" to "bind")), posted("phone_send"))

        vm.phoneLogin("13800138000", "123456")
        shadowOf(Looper.getMainLooper()).idle()
        vm.phoneLogin("13900139000", "654321")
        // bindPhone shares authBusy with the login in flight, so it is dropped too, and no
        // phone_bind request is ever sent.
        vm.bindPhone("13800138000", "123456")
        assertTrue(vm.authBusy.value)
        waitUntil { !busy() }
        assertEquals(listOf(mapOf("phone" to "13800138000", "code" to "123456")), posted("phone_login"))
        assertTrue(server.sent("phone_bind").isEmpty())
        assertEquals("tk", vm.prefs.token)
        // Only two messages appear: the dev-code message from sendCode and the login success. The
        // dropped calls add none.
        assertEquals(listOf("开发模式验证码：123456", "登录成功"), toasts)

        // Once the request is over the flag is free again.
        vm.sendCode("13700137000")
        waitUntil { !busy() }
        // Two distinct forms were posted, the first number with the bind scene and 13700137000,
        // which shows the flag was cleared.
        assertEquals(2, posted("phone_send").size)
    }

    /**
     * Each setting is clamped to a range: font size 15 to 30, line height 1.4 to 2.6, speech rate
     * 0.5 to 2.5. The clamped value reaches both the model and prefs, and the rate also reaches
     * the narrator's state.
     */
    @Test fun displayAndSpeechSettingsAreClamped() {
        vm.applyFontSize(12f)
        assertEquals(15f, vm.fontSize)
        vm.applyFontSize(40f)
        assertEquals(30f, vm.prefs.fontSize)
        vm.applyLineHeight(1f)
        assertEquals(1.4f, vm.lineHeight)
        vm.applyLineHeight(3f)
        assertEquals(2.6f, vm.prefs.lineHeight)
        vm.applyTtsRate(0.1f)
        assertEquals(0.5f, vm.ttsRate)
        vm.applyTtsRate(3f)
        assertEquals(2.5f, vm.prefs.ttsRate)
        assertEquals(2.5f, vm.tts.state.value.rate)
    }

    @Test fun turnChapterMovesBetweenChaptersAndStopsAtTheEnds() {
        vm.openChapter("b1", 2)
        waitUntil { vm.session.value != null }
        vm.session.value!!.run { assertTrue(chapterNo == 2 && hasPrev && hasNext && paragraphs.size == 4) }
        vm.turnChapter(next = true)
        val last = vm.session.value!!
        assertEquals("第三章 灯下来客", last.chapterTitle)
        assertFalse(last.hasNext)
        vm.turnChapter(next = true)
        // At the last chapter turnChapter keeps the very same session object and only toasts.
        assertSame(last, vm.session.value)
        vm.turnChapter(next = false)
        vm.turnChapter(next = false)
        val first = vm.session.value!!
        assertEquals(1, first.chapterNo)
        assertFalse(first.hasPrev)
        vm.turnChapter(next = false)
        assertSame(first, vm.session.value)
        assertEquals(listOf("已经是最后一章了", "已经是第一章了"), toasts)
        // History keeps the newest entry first, one per key. Visits 2, 3, 2, 1 give [b1:2], then
        // [b1:3, b1:2], then [b1:2, b1:3], then [b1:1, b1:2, b1:3].
        assertEquals(listOf("b1:1", "b1:2", "b1:3"), vm.prefs.history().map { it.key })

        // A book that neither the assets nor the server has leaves the session alone.
        vm.openChapter("zz", 1)
        // The server answers "book" with the default refusal, so loading ends with a toast and no
        // new session.
        waitUntil { !vm.readerLoading.value }
        assertEquals("无法加载这本书的内容", toasts.last())
        assertSame(first, vm.session.value)
    }
}
