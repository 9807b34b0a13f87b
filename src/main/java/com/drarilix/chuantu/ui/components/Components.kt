/*
 * Composables that several screens share: the gradient book cover, one book row of a list, the
 * section header, the empty-state box and the tag chips, all in the app theme's colours.
 */
package com.drarilix.chuantu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.ui.theme.Brand
import com.drarilix.chuantu.ui.theme.BrandDeep
import com.drarilix.chuantu.ui.theme.Ink
import com.drarilix.chuantu.ui.theme.InkSoft
import com.drarilix.chuantu.ui.theme.Moss
import com.drarilix.chuantu.ui.theme.parseColor

/** 封面：coverFrom → coverTo 渐变，书名居中。 */
@Composable
fun BookCover(book: Book, modifier: Modifier = Modifier, fontSize: TextUnit = 10.sp) {
    val from = parseColor(book.coverFrom)
    val to = parseColor(book.coverTo, BrandDeep)
    Box(
        modifier.clip(RoundedCornerShape(6.dp)).background(Brush.linearGradient(listOf(from, to))).padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            book.title,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 列表中的一本书：封面、书名、作者与字数，可带一行说明。 */
@Composable
fun BookRow(book: Book, caption: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BookCover(book, Modifier.size(58.dp, 78.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(book.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text("${book.author} · ${book.wordsText}", color = InkSoft, fontSize = 12.sp, maxLines = 1)
            if (caption != null) {
                Spacer(Modifier.height(4.dp))
                Text(caption, color = Brand, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun SectionHeader(title: String, trailing: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Ink, style = MaterialTheme.typography.titleMedium)
        trailing?.invoke()
    }
}

@Composable
fun EmptyBox(title: String, hint: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Ink, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(hint, color = InkSoft, fontSize = 12.sp)
    }
}

@Composable
fun ChipTag(text: String) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(Brand.copy(alpha = 0.1f)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = Brand,
        fontSize = 12.sp,
    )
}

@Composable
fun MiniTag(text: String) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(4.dp)).background(Moss.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Moss,
        fontSize = 10.sp,
    )
}

/** 标签的显示名：空标签显示为「未分类」。 */
fun TagName(tag: String): String = tag.ifBlank { "未分类" }
