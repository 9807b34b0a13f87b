/*
 * Shows one book's detail page: the cover, title and source tag, the summary, the chapter list and
 * a bottom bar with shelf and read buttons. The index entry from vm.bookById is available at once,
 * while the full BookContent is fetched asynchronously and held in local state, with a spinner
 * shown while it loads and an error box if it fails. Reading history and favourites come from
 * view-model flows, so the resume marker, the chapter shading and the shelf label update as those
 * flows emit. Every way of opening the book goes through onRead with the book id, a chapter number
 * and a flag.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.data.BookContent
import com.drarilix.chuantu.ui.components.ChipTag
import com.drarilix.chuantu.ui.components.EmptyBox
import com.drarilix.chuantu.ui.components.MiniTag
import com.drarilix.chuantu.ui.components.TagName
import com.drarilix.chuantu.ui.theme.Brand
import com.drarilix.chuantu.ui.theme.Brand500
import com.drarilix.chuantu.ui.theme.CardWhite
import com.drarilix.chuantu.ui.theme.Ink
import com.drarilix.chuantu.ui.theme.Ink3
import com.drarilix.chuantu.ui.theme.Ink4
import com.drarilix.chuantu.ui.theme.Ink5
import com.drarilix.chuantu.ui.theme.Line
import com.drarilix.chuantu.ui.theme.Paper

@Composable
fun BookDetailScreen(vm: AppViewModel, bookId: String, onBack: () -> Unit, onRead: (String, Int, Boolean) -> Unit) {
    // Looked up synchronously and may be null; where both exist, its title, tag and cover take
    // precedence over the loaded detail's.
    val indexItem = vm.bookById(bookId)
    val favs by vm.favs.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    var detail by remember { mutableStateOf<BookContent?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Keyed on bookId, so a new id restarts the fetch and sets loading back to true, which hides
    // the stale detail behind the spinner. Any exception from detailOf is turned into null by
    // runCatching, and that null selects the error box below.
    LaunchedEffect(bookId) { loading = true; detail = runCatching { vm.detailOf(bookId) }.getOrNull(); loading = false }
    // The first history entry whose id matches this book; null means the book has no recorded
    // progress.
    val resume = history.firstOrNull { it.id == bookId }
    // Fallback chain, for example: history at chapter 5 gives 5; no history but a loaded detail
    // gives detail.firstChapterNo(); no history and no detail yet gives 1, so the top-bar button
    // works even before loading finishes.
    val resumeNo = resume?.no ?: detail?.firstChapterNo() ?: 1
    val isFav = favs.contains(bookId)

    Column(Modifier.fillMaxSize().background(Paper)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            // The title can show before the detail loads because indexItem is tried first, then
            // the detail, then a fixed placeholder.
            Text(indexItem?.title ?: detail?.title ?: "作品详情", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, color = Ink, style = MaterialTheme.typography.titleMedium)
            // This is the only onRead call that passes true as the third argument; the bottom
            // button and the chapter rows pass false with the same book id.
            IconButton(onClick = { onRead(bookId, resumeNo, true) }) { Icon(Icons.Outlined.PlayArrow, contentDescription = "朗读") }
        }
        // Loading is checked before the null test, so a null detail shows the error box only after
        // the fetch has finished.
        if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(26.dp), color = Brand, strokeWidth = 2.dp) }
        else if (detail == null) EmptyBox("打不开这本书", "检查网络后再试一次")
        else {
            // Safe to assert here because the branch above has already handled the null case.
            val d = detail!!
            // The index item's cover wins; the detail's cover is used only when indexItem is null
            // or has no cover.
            val cover = indexItem?.coverFrom ?: d.coverFrom
            val coverTo = indexItem?.coverTo ?: d.coverTo
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp)) {
                item {
                    Row(Modifier.fillMaxWidth().padding(16.dp)) {
                        // 用 coil-compose 的 SubcomposeAsyncImage：成功出图，失败/加载回退到品牌色
                        SubcomposeAsyncImage(
                            model = cover,
                            contentDescription = "书籍封面",
                            modifier = Modifier.size(92.dp, 122.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                            loading = { Box(Modifier.fillMaxSize().background(Brand500), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = CardWhite, strokeWidth = 2.dp) } },
                            error = { Box(Modifier.fillMaxSize().background(Brand500), contentAlignment = Alignment.Center) { Text("封面", color = CardWhite, fontSize = 12.sp) } }
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(indexItem?.title ?: d.title, color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            // If the detail's source tag equals the index tag, TagName(sourceTag)
                            // is shown. If they differ, the chip reads "TagName(sourceTag) →
                            // indexTag". With no index item, it shows just TagName(sourceTag).
                            ChipTag(if (d.sourceTag == indexItem?.tag) TagName(d.sourceTag) else (indexItem?.tag?.let { "${TagName(d.sourceTag)} → $it" } ?: TagName(d.sourceTag)))
                        }
                    }
                }
                item {
                    Column {
                        Text("作品简介", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        Text(d.summary, Modifier.padding(horizontal = 16.dp), color = Ink, fontSize = 14.sp, lineHeight = 22.sp, textAlign = TextAlign.Start, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                item {
                    Row(Modifier.padding(16.dp, 18.dp, 16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("章节目录", Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        // The count is the size of the chapter list, not the highest chapter
                        // number.
                        Text("共 ${d.chapters.size} 章", color = Ink5, fontSize = 12.sp, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Chapter numbers are the lazy-list keys, so they must be unique within
                // d.chapters, or Compose rejects the list.
                items(d.chapters, key = { it.no }) { ch ->
                    val done = ch.no <= (resume?.no ?: 0)
                    // Tapping a row opens that exact chapter and ignores the resume position.
                    Row(Modifier.fillMaxWidth().clickable { onRead(bookId, ch.no, false) }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("第${ch.no}章", Modifier.width(72.dp), color = if (done) Ink4 else Ink3, fontSize = 13.sp)
                        Text(ch.title, Modifier.weight(1f), color = if (done) Ink4 else Ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only the chapter that equals the resume number gets the marker, and that
                        // chapter is also greyed by the rule above.
                        if (resume?.no == ch.no) MiniTag("上次在这里")
                    }
                    HorizontalDivider(Modifier.padding(start = 16.dp), color = Line, thickness = 0.7.dp)
                }
            }
            // 底部操作栏
            Row(Modifier.fillMaxWidth().background(CardWhite).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label below is read from the favs flow, so it changes only when that flow
                // emits after toggleFav.
                OutlinedButton(onClick = { vm.toggleFav(bookId) }, shape = RoundedCornerShape(50), modifier = Modifier.weight(1f)) {
                    Text(if (isFav) "已在书架" else "加入书架", fontSize = 14.sp)
                }
                Spacer(Modifier.width(10.dp))
                // Opens resumeNo, so this button and the top-bar button start at the same chapter
                // and differ only in the flag.
                Button(onClick = { onRead(bookId, resumeNo, false) }, shape = RoundedCornerShape(50), modifier = Modifier.weight(1.3f), colors = ButtonDefaults.buttonColors(containerColor = Brand)) {
                    Icon(Icons.Outlined.PlayArrow, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    // With history, the label names the resume chapter. Without history, it says
                    // "start reading", even though resumeNo may then be the detail's first chapter
                    // rather than 1.
                    val label = if (resume != null) "继续阅读 第${resume.no}章" else "开始阅读"
                    Text(label, fontSize = 14.sp, maxLines = 1)
                }
            }
        }
    }
}
