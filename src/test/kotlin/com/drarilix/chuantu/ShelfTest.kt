/*
 * Drives the whole app through AppRule and checks the shelf from end to end. An empty shelf sends
 * the user back to the selected store tab. Adding a book and reading into chapter 2 puts the book
 * on the shelf with one recent row per chapter read, and both kinds of row reopen the reader at
 * the right chapter.
 */
package com.drarilix.chuantu

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    /**
     * The rule's setup block gives the stub backend an ok reply under "hit", so those requests
     * succeed during the walk through the screens.
     */
    @get:Rule val app = AppRule { backend.replies["hit"] = """{"ok":true}""" }

    @Test fun showsFavouritesAndReadingAndSendsAnEmptyShelfHome() {
        app.waitForText("巷口面馆")
        app.click("书架")
        app.waitForText("书架还是空的")
        app.click("逛章节")
        app.waitForText("编辑推荐")
        // The button must also switch the bottom tab, not just show the store content.
        app.compose.onNodeWithText("书城").assertIsSelected()

        app.click("巷口面馆")
        app.waitForText("加入书架")
        app.click("加入书架")
        app.waitForText("已在书架")
        app.click("开始阅读")
        app.waitForText("第 1 / 3 章")
        app.click("下一章")
        app.waitForText("第 2 / 3 章")
        // Two backs leave the reader and then the book page, returning to the screen that has the
        // shelf tab.
        app.back()
        app.back()
        app.click("书架")

        // Both chapters of one book are recent rows; the newest is the one to continue.
        app.waitForText("第2章 · 第二章 常客老周")
        assertTrue(app.shows("1 本"))
        assertTrue(app.shows("第2章 第二章 常客老周"))
        assertTrue(app.shows("第1章 第一章 清晨的汤锅"))
        // The second node with this text is tapped; landing on chapter 2 proves it continues from
        // the newest row rather than the first chapter.
        app.compose.onAllNodesWithText("继续阅读")[1].performClick()
        app.waitForText("第 2 / 3 章")
        app.back()
        // Tapping the older row's title opens its own chapter, not the newest one.
        app.click("第1章 第一章 清晨的汤锅")
        app.waitForText("第 1 / 3 章")
    }
}
