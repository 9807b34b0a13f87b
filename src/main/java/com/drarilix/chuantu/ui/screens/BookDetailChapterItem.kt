/*
 * Builds a book's chapter list as lazy-list rows, one tappable row per chapter showing its number,
 * title and word count; a tap passes the book id and chapter number, with a trailing 0, to the
 * caller's read callback.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarilix.chuantu.data.Chapter
import com.drarilix.chuantu.data.HistoryEntry
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.ink
import com.drarilix.chuantu.ui.theme.inkSoft
import com.drarilix.chuantu.ui.theme.line

private fun LazyListScope.chapterRows(items: List<Chapter>, onRead: (String, Int, Int) -> Unit, bookId: String, last: HistoryEntry?) { //章节索引
    // Emits one row per chapter in list order; an empty list adds no rows.
    items(items) { ch ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onRead(bookId, ch.no, 0) }
                .padding(horizontal = 18.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Left-pads the number to three characters in a monospace, fixed-width column so
            // numbers align right, e.g. 7 becomes "  7".
            Text(
                ch.no.toString().padStart(3, ' '), modifier = Modifier.width(34.dp),
                color = line, fontSize = 12.sp, fontFamily = FontFamily.Monospace
            )
            // Weight 1 gives the title whatever width the number column and word count leave; it
            // turns brand-colored only when a history entry exists with this chapter's number.
            Text(
                ch.title, modifier = Modifier.weight(1f),
                color = if (last != null && ch.no == last.no) brand else ink,
                fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text("${ch.words} 字", color = inkSoft, fontSize = 11.sp)
        }

    }
}
