/*
 * UI tests of the reader on the bundled book b2, through AppRule, with the server accepting "hit"
 * requests. openReader goes from the library through the detail page to chapter 1. The tests cover
 * turning chapters and recording the reading, settings that are saved to prefs, and listening
 * through to the end. What is spoken is read from Robolectric's TextToSpeech shadow. The
 * TtsService the app asks to start is built by hand so its notification can be checked.
 */
package com.drarilix.chuantu

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.tts.TtsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The reader, its settings and listening, on the bundled book 巷口面馆 (b2, chapters 1–3). */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    /**
     * The "hit" reply lets the reading record sent on each chapter open succeed.
     */
    @get:Rule val app = AppRule { backend.replies["hit"] = """{"ok":true}""" }

    private fun openReader() {
        app.waitForText("巷口面馆")
        app.click("巷口面馆")
        app.waitForText("开始阅读")
        app.click("开始阅读")
        app.waitForText("第 1 / 3 章")
    }

    /**
     * Matches the first node that contains the text, such as a paragraph, which plain click can't
     * do.
     */
    private fun tap(text: String) = app.compose.onAllNodesWithText(text, substring = true)[0].performClick()

    @Test fun readsChaptersTurnsThemAndRecordsTheReading() {
        openReader()
        app.compose.onNodeWithText("巷口那家面馆没有招牌", substring = true).assertIsDisplayed()
        // Tapping the text hides the reader's bars, and a second tap shows them again.
        tap("陈叔把猪骨")
        app.waitUntil { !app.shows("目录") }
        tap("陈叔把猪骨")
        app.waitForText("目录")

        app.click("下一章")
        app.waitForText("第 2 / 3 章")
        app.compose.onNodeWithText("老周每天都坐靠窗", substring = true).assertIsDisplayed()
        app.click("目录")
        app.waitForText("目录 · 共 3 章")
        app.click("第 3 章")
        app.waitForText("第 3 / 3 章")
        app.compose.onNodeWithText("梅雨季的晚上", substring = true).assertIsDisplayed()
        app.click("上一章")
        app.waitForText("第 2 / 3 章")

        assertEquals("b2:2", app.prefs.history().first().key)
        // Visits 1, 2, 3, 2 leave b2:2 first and b2:1 last, since the revisit moves b2:2 to the
        // front.
        assertEquals(listOf("b2:2", "b2:3", "b2:1"), app.prefs.history().map { it.key })
        // A hit is sent for each chapter opened, the revisit included. They go out over the
        // network, so the test waits for all four.
        app.waitUntil { app.backend.sent("hit").size == 4 }
        assertEquals(
            listOf("1", "2", "3", "2"),
            app.backend.sent("hit").map { assertEquals("b2", it.requestUrl?.queryParameter("book")); it.requestUrl?.queryParameter("no") },
        )
    }

    @Test fun settingsChangeTheTextAndAreKept() {
        openReader()
        app.click("设置")
        app.waitForText("阅读设置")
        val sliders = app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Font size, line height and speech rate are set through their sliders' progress actions,
        // as the prefs checked below show.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(24f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(2.2f) }
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        app.waitForText("字号 24")
        app.click("夜间")
        app.waitForText("朗读语速 1.5×")
        assertEquals(24f, app.prefs.fontSize)
        // The tolerance absorbs float rounding on the way from the slider to prefs.
        assertEquals(2.2f, app.prefs.lineHeight, 0.001f)
        assertEquals(1.5f, app.prefs.ttsRate)
        assertEquals("night", app.prefs.themeName)

        // Two backs leave the settings sheet and the reader, so the 我的 tab can be reached.
        app.back()
        app.back()
        app.click("我的")
        app.click("护眼")
        app.waitUntil { app.prefs.themeName == "eye" }
    }

    @Test fun listensThroughTheBookAndPausesAtTheLastChapter() {
        openReader()
        app.clickDesc("听书")
        // Listening goes on from chapter to chapter and, at the end of chapter 3, toasts and
        // pauses.
        app.waitForToast("已经是最后一章了")
        app.waitForText("第 3 / 3 章")
        app.waitForText("已暂停")
        assertEquals("巷口那家面馆没有招牌，街坊们都叫它“老陈家”。", app.spoken().first())
        assertEquals("雨停的时候，女孩鞠了一躬，说明天还来吃面。", app.spoken().last())
        assertTrue(app.spoken().contains("老周每天都坐靠窗的第二张桌子，点一碗青菜肉丝面，不要葱。"))

        // The last sentence again, then play: it ends the book once more.
        val before = app.spoken().size
        app.clickDesc("上一句")
        app.clickDesc("下一句")
        // Back one sentence and forward one lands on the last sentence again, so play speaks just
        // that sentence and the book ends once more.
        app.clickDesc("播放")
        app.waitUntil { app.spoken().size == before + 1 }
        assertEquals("雨停的时候，女孩鞠了一躬，说明天还来吃面。", app.spoken().last())
        assertFalse(app.shows("朗读中"))

        val context = ApplicationProvider.getApplicationContext<ChuantuApp>()
        // Every started service is drained, and the last one is the TTS service the app asked for.
        val started = generateSequence { shadowOf(context).nextStartedService }.last()
        assertEquals(TtsService::class.java.name, started.component?.className)
        // Robolectric does not run started services, so the service is built by hand and
        // onStartCommand is called to post its foreground notification.
        val service = Robolectric.buildService(TtsService::class.java, Intent(started)).create().get()
        service.onStartCommand(started, 0, 1)
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("tts")
        assertEquals("听书", channel.name)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("巷口面馆", shadowOf(notification).contentTitle)
        assertEquals("第三章 雨夜打烊", shadowOf(notification).contentText)
        // At least two toasts were shown, one for each time the book reached its last chapter.
        assertTrue(ShadowToast.shownToastCount() >= 2)
    }
}
