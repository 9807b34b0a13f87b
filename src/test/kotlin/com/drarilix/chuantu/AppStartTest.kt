/*
 * Checks the first screen: against the default TestServer, which has an empty library, the 书城 tab
 * is selected and the bundled books are shown.
 */
package com.drarilix.chuantu

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = AppRule()

    @Test fun opensOnTheLibraryTabWithTheBundledBooks() {
        app.waitForText("巷口面馆")
        app.compose.onNodeWithText("书城").assertIsSelected()
        app.waitForText("纸鹤与星图")
    }
}
