/*
 * Turns the current reader session's chapters into table-of-contents rows in a lazy list, with one
 * row for each chapter, keyed by chapter number. Tapping a row sets the shared showToc state to
 * false and then asks the view model to open that chapter of the session's book. The row matching
 * the session's current chapter shows both its number and its title in the brand colour, and all
 * other rows use the theme colours.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.ReaderSession
import com.drarilix.chuantu.ui.theme.ReadingTheme
import com.drarilix.chuantu.ui.theme.brand

internal class ChapterListContent(
    private val current: ReaderSession,
    private val vm: AppViewModel,
    private val showToc: MutableState<Boolean>,
    private val theme: ReadingTheme,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        val chapters = current.chapters
        // The keys must be unique within the list, so two chapters with the same number would make
        // Compose throw.
        lazyListScope.items(chapters, key = { chapter -> chapter.no }) { chapter ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // This hides the contents first and then opens the chapter, both in
                        // response to the same tap.
                        showToc.value = false
                        vm.openChapter(current.bookId, chapter.no)
                    }
                    .padding(horizontal = 20.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 38dp width keeps the titles aligned whether the chapter number has one
                // digit or three.
                Text(
                    chapter.no.toString(),
                    Modifier.width(38.dp),
                    color = if (chapter.no == current.chapterNo) brand else theme.sub,
                    fontSize = 12.sp,
                )
                // Long titles are cut to a single line so every row keeps the same height.
                Text(
                    chapter.title,
                    color = if (chapter.no == current.chapterNo) brand else theme.text,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
