/*
 * Builds the header item lambda for a LazyColumn: a left-aligned column showing the chapter-number
 * label, the bold serif chapter title, and a meta line with the character count and author, with
 * colors taken from the reading theme. The lambda captures the `current` and `theme` values passed
 * to this call, so it shows that session's data.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.chuantu.ReaderSession
import com.drarilix.chuantu.ui.theme.ReadingTheme

/**
 * Chapter eyebrow + title + word-count/author meta row, used as the header item
 * of ReaderScreen's LazyColumn.
 */
@Composable
internal fun ChapterHeader(
    current: ReaderSession,
    theme: ReadingTheme,
): @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label uses the secondary theme color and wide letter spacing, which keeps it
        // visually below the title.
        Text(
            "第 ${current.chapterNo} 章",
            color = theme.sub,
            fontSize = 12.sp,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            current.chapterTitle,
            color = theme.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        )
        Spacer(Modifier.height(8.dp))
        // The count is the sum of paragraph string lengths, so ["abc", "de"] gives 5. Punctuation
        // is counted, breaks between paragraphs are not, and an empty paragraph list gives 0.
        val words = current.paragraphs.sumOf { it.length }
        Text(
            "$words 字 · ${current.author}",
            color = theme.sub,
            fontSize = 11.sp,
        )
    }
}
