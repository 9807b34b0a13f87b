/*
 * Two suites cover reading aloud. TtsTextTest checks how a paragraph is split into spoken pieces
 * whose start and end offsets index back into the paragraph. TtsControllerTest drives the
 * TtsManager from ensure through Robolectric's shadow TextToSpeech and main looper. After each
 * step it checks the position state (paragraph, sentence within it, piece index across the
 * chapter), the texts handed to the engine and how often onChapterFinished fired.
 */
package com.drarilix.chuantu

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.tts.TtsManager
import com.drarilix.chuantu.tts.TtsState
import com.drarilix.chuantu.tts.TtsText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class TtsTextTest {
    /** Each piece as (text, start, end), after checking that the range gives back the text. */
    private fun cut(s: String) = TtsText.pieces(s).map {
        assertEquals(s.substring(it.start, it.end), it.text)
        Triple(it.text, it.start, it.end)
    }

    @Test fun cutsAfterSentenceEndsKeepingClosersAndRepeatedEnds() {
        assertEquals(
            listOf(Triple("他问：“好吗？！”", 0, 9), Triple("她笑了……", 9, 14), Triple("　后来呢", 14, 18)),
            cut("他问：“好吗？！”她笑了……　后来呢"),
        )
        // ASCII ends and ';' cut too; the blank tail is dropped, as is a blank paragraph.
        assertEquals(listOf(Triple("Hi!", 0, 3), Triple(" 你好;", 3, 7)), cut("Hi! 你好;  "))
        assertEquals(emptyList<Any>(), cut(" 　"))
    }

    @Test fun blocksOver90CharsAreRecutAtCommasOrHardCut() {
        // The comma stays in the first part; ranges point into the whole paragraph.
        val comma = "开头。" + "甲".repeat(40) + "，" + "乙".repeat(59)
        // "开头。" gives 0..3. The remaining block is 40+1+59 = 100 chars, over 90, so it is cut just
        // after the comma at 3+40+1 = 44, giving 3..44 and 44..103.
        assertEquals(listOf(0 to 3, 3 to 44, 44 to 103), cut(comma).map { it.second to it.third })
        val dun = "丙".repeat(30) + "、" + "丁".repeat(69)
        // The enumeration comma 、 cuts like a comma: 30+1 = 31 splits the 100-char block.
        assertEquals(listOf(0 to 31, 31 to 100), cut(dun).map { it.second to it.third })
        // A comma within 20 chars of the block start is ignored: hard cuts every 90 chars.
        val hard = "戊".repeat(10) + "，" + "己".repeat(189)
        // The comma sits 10 chars in, so 200 chars are hard cut at 90 and 180.
        assertEquals(listOf(0 to 90, 90 to 180, 180 to 200), cut(hard).map { it.second to it.third })
        val exactly90 = "庚".repeat(45) + "，" + "辛".repeat(44)
        // 45+1+44 = 90 chars is not over the limit, so the comma causes no cut.
        assertEquals(1, cut(exactly90).size)
    }
}

@RunWith(RobolectricTestRunner::class)
class TtsControllerTest {
    /**
     * The engine shadow is fetched after this property, so the latest TextToSpeech instance is
     * looked up only once ensure has run.
     */
    private val ctl = TtsManager.ensure(ApplicationProvider.getApplicationContext<ChuantuApp>())
    private val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val looper = shadowOf(Looper.getMainLooper())
    /** Paragraph 1 is blank, so the chapter has three pieces. */
    private val paras = listOf("甲一。甲二！", "  ", "乙一？")
    private var finished = 0

    init { ctl.onChapterFinished = { finished++ } }

    private fun spoken() = engine.spokenTextList
    /**
     * Index is the piece's number across the whole chapter, so it skips nothing when a blank
     * paragraph adds no pieces.
     */
    private fun at() = ctl.state.value.let { listOf(it.para, it.sent, it.index) }
    /**
     * Runs main-looper tasks one at a time, up to 50, stopping once n texts are spoken, so state
     * can be checked between pieces; any other count fails.
     */
    private fun runUntilSpoken(n: Int) {
        repeat(50) { if (spoken().size < n) looper.runOneTask() }
        assertEquals(n, spoken().size)
    }

    @Test fun playsPieceByPieceAcrossParagraphsThenFinishesOnce() {
        ctl.load("b1:1", paras, 0, "书", "章", autoPlay = true)
        // total counts only the three pieces; the blank paragraph contributes none.
        assertEquals(TtsState("b1:1", playing = true, total = 3), ctl.state.value)
        runUntilSpoken(2)
        assertEquals(listOf(0, 1, 1), at())
        runUntilSpoken(3)
        // Paragraph 1 is skipped: the third piece is sentence 0 of paragraph 2.
        assertEquals(listOf(2, 0, 2), at())
        // The completion of the last piece must run before the finish callback fires and playing
        // clears.
        looper.idle()
        assertEquals(listOf("甲一。", "甲二！", "乙一？"), spoken())
        assertEquals(1, finished)
        assertFalse(ctl.state.value.playing)
        // A chapter without any piece finishes as soon as it plays.
        ctl.load("b1:2", listOf(" "), 0, "书", "章", autoPlay = true)
        looper.idle()
        assertEquals(2, finished)
        // The empty chapter spoke nothing new.
        assertEquals(3, spoken().size)
    }

    @Test fun nextPreviousAndSeekCrossParagraphsWithinBounds() {
        ctl.load("b1:1", paras, 1, "书", "章", autoPlay = false)
        // Starting on the blank paragraph moves to the next piece, and autoPlay false speaks
        // nothing.
        assertEquals(listOf(2, 0, 2), at()) // the blank start paragraph begins at the next piece
        ctl.previous()
        assertEquals(listOf(0, 1, 1), at())
        ctl.next()
        assertEquals(listOf(2, 0, 2), at())
        ctl.next()
        // next on the last piece and previous on the first stay put, and seekToPara(3) is out of
        // range for paragraphs 0..2 and is ignored.
        assertEquals(listOf(2, 0, 2), at())
        ctl.seekToPara(0)
        assertEquals(listOf(0, 0, 0), at())
        ctl.previous()
        ctl.seekToPara(3)
        assertEquals(listOf(0, 0, 0), at())
        assertTrue(spoken().isEmpty())
    }

    @Test fun pauseHoldsThePiecePlayResumesItAndStopForgetsTheChapter() {
        ctl.load("b1:1", paras, 0, "书", "章", autoPlay = true)
        // The first piece was already handed to the engine on load; pausing keeps the position on
        // it.
        ctl.pause()
        looper.idle()
        assertEquals(listOf("甲一。"), spoken())
        assertEquals(listOf(0, 0, 0), at())
        assertFalse(ctl.state.value.playing)
        ctl.play()
        // play speaks the held piece again at once, without idling the looper.
        assertEquals(listOf("甲一。", "甲一。"), spoken())
        ctl.stop()
        looper.idle()
        // stop resets to the default state, so a later play has nothing to speak and finishing
        // never fires.
        assertEquals(TtsState(), ctl.state.value)
        ctl.play()
        looper.idle()
        assertEquals(2, spoken().size)
        assertEquals(0, finished)
    }
}
