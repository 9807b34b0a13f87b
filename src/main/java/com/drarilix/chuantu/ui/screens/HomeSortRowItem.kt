/*
 * Draws the home list's sort bar as one lazy-list item, with four sort labels on the left and the
 * count of visible books on the right. The label equal to sort is highlighted, and a label's
 * click hands that label to onSelect.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.inkSoft

@Composable
internal fun SortRow(visible: List<Book>, sort: String, onSelect: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        listOf("推荐", "字数", "热度", "最新").forEach { item ->
            Text(
                item,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .clickable { onSelect(item) },
                color = if (sort == item) brand else inkSoft,
                fontSize = 13.sp,
                fontWeight = if (sort == item) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        // Takes all leftover width, which pushes the count to the row's right edge.
        Spacer(Modifier.weight(1f))
        // Shows the size of visible, so 3 books gives "3 本".
        Text("${visible.size} 本", color = inkSoft, fontSize = 12.sp)
    }
}
