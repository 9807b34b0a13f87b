/*
 * UI tests of the library tab and the book detail page through AppRule. The setUp adds one server
 * book, r1, which has no tag, and answers detail requests for it. Row order is read from the
 * vertical position of each row's author and word-count text. Sorting, category filters and search
 * are checked without any extra request. The detail page is checked for shelving, the resume entry
 * and the listen button.
 */
package com.drarilix.chuantu

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 书城 and the book detail page. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * AppRule runs this before the activity starts, so the replies are ready for the app's first
     * library fetch.
     */
    @get:Rule val app = AppRule {
        backend.replies["library"] = """{"ok":true,"books":[{"id":"r1","title":"远方来信","author":"林默",
            "totalWords":52000,"score":9.5,"readers":"9万","latestChapter":12}]}"""
        backend.replies["book"] = """{"ok":true,"book":{"id":"r1","title":"远方来信","chapters":[{"no":1,"title":"来信"}]}}"""
    }

    /** The list row is the last node with the text; the featured card may show it above. */
    private fun top(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().last().boundsInRoot.top

    @Test fun mergesTheServersBooksAndSearchesFiltersAndSorts() {
        app.waitForText("远方来信")
        // Three bundled books plus r1 make four.
        app.compose.onNodeWithText("共 4 部作品", substring = true).assertIsDisplayed()
        // Featured first, then by score: the server's book (9.5) comes right after the featured one.
        assertTrue(top("沈青禾 · 1.3 万字") < top("林默 · 5.2 万字"))
        assertTrue(top("林默 · 5.2 万字") < top("顾南枝 · 6400 字"))

        app.click("字数")
        app.compose.waitForIdle()
        assertTrue(top("林默 · 5.2 万字") < top("沈青禾 · 1.3 万字"))
        app.click("热度")
        app.compose.waitForIdle()
        // Under the popularity sort, 白鹭川's book (b3) rises above the featured b1.
        assertTrue(top("白鹭川 · 9100 字") < top("沈青禾 · 1.3 万字"))

        app.click("都市")
        app.waitForText("1 本")
        assertFalse(app.shows("纸鹤与星图"))
        app.click("全部")

        app.type("搜书名", "面馆")
        app.waitForText("搜索结果")
        assertTrue(app.shows("巷口面馆"))
        assertFalse(app.shows("雾港守灯人"))
        app.type(null, "没有这本")
        app.waitForText("没有找到匹配的书")
        app.click("清空搜索")
        app.waitForText("全部作品")
        // Sorting, filtering and searching all work on the loaded list: the library fetch is the
        // only request sent.
        assertEquals(listOf("library"), app.backend.requests.map { it.requestUrl?.queryParameter("action") })
    }

    @Test fun detailNamesTheTagOfAnUntaggedBook() {
        app.click("远方来信")
        app.waitForText("作品简介")
        // r1 carries no tag in either reply, so the detail page falls back to 未分类.
        assertTrue(app.shows("未分类"))
    }

    @Test fun detailShowsTheBookAndKeepsItOnTheShelf() {
        app.waitForText("巷口面馆")
        app.click("巷口面馆")
        app.waitForText("作品简介")
        app.compose.onNodeWithText("都市").assertIsDisplayed()
        app.compose.onNodeWithText("一锅熬了四个钟头的骨汤", substring = true).assertIsDisplayed()
        app.compose.onNodeWithText("共 3 章").assertIsDisplayed()

        app.click("加入书架")
        app.waitForText("已在书架")
        app.waitForToast("已加入书架")
        assertEquals(setOf("b2"), app.prefs.favIds())

        app.click("第二章 常客老周")
        app.waitForText("第 2 / 3 章")
        app.clickDesc("返回")
        // Opening chapter 2 and going back makes the detail page offer that chapter as the place
        // to resume.
        app.waitForText("继续阅读 第2章")
        app.compose.onNodeWithText("上次在这里").assertIsDisplayed()

        app.click("已在书架")
        app.waitForText("加入书架")
        assertEquals(emptySet<String>(), app.prefs.favIds())

        // The top bar's listen button opens the reader at the resume chapter and starts speaking.
        app.clickDesc("朗读")
        app.waitUntil { app.spoken().isNotEmpty() }
        // The first spoken sentence opens chapter 2, the resume chapter recorded above.
        assertEquals("老周每天都坐靠窗的第二张桌子，点一碗青菜肉丝面，不要葱。", app.spoken().first())
    }
}
