/*
 * Renders the library home screen from the view model's library and loading flows, with search
 * text, category and sort choice kept in saveable state. The visible book list and the featured
 * strip are derived with remember blocks keyed on those inputs, so they are recomputed only when
 * an input changes. While the first load is running and no books exist yet, a centred spinner is
 * shown instead of the list. Otherwise a LazyColumn stacks header, search, featured row, category
 * and sort rows, then either the books or an empty state. readersNumber turns reader-count text
 * into floats for the popularity sort, and CategoryChip and FeatureCard draw the pill and gradient
 * card pieces.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.data.Library
import com.drarilix.chuantu.ui.components.BookCover
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.cardWhite
import com.drarilix.chuantu.ui.theme.ink
import com.drarilix.chuantu.ui.theme.inkSoft
import com.drarilix.chuantu.ui.theme.parseColor

/** 书库 */
@Composable
fun HomeScreen(vm: AppViewModel, onOpenBook: (String) -> Unit) {
    // Both flows are collected with lifecycle awareness, so collection runs only while the screen
    // is at least started.
    val library by vm.library.collectAsStateWithLifecycle()
    val loading by vm.loadingLibrary.collectAsStateWithLifecycle()
    // rememberSaveable keeps query, category and sort across configuration changes and process
    // recreation.
    var query by rememberSaveable { mutableStateOf("") }   // 搜索词
    // "全部" means no category filter; it must match the first entry of categories and the check in
    // the filter below.
    var category by rememberSaveable { mutableStateOf("全部") }
    var sort by rememberSaveable { mutableStateOf("推荐") }      // ↕ 排序：推荐 / 字数 / 热度 / 最新

    // Null and blank categories are dropped and duplicates removed in first-seen order, e.g. A,
    // null, B, A, " " gives [全部, A, B].
    val categories = remember(library.books) {
        listOf("全部") + library.books.mapNotNull { it.category }.filter { it.isNotBlank() }.distinct()
    }
    // Matching is a case-insensitive substring test of the trimmed query against title, author,
    // every tag and the description (null counts as empty), so a blank query keeps every book in
    // the chosen category.
    val books = remember(library.books, query, category, sort) {
        var list = library.books.filter { b ->
            (category == "全部" || b.category == category) &&
                (query.isBlank() || listOf(b.title, b.author).any { it.contains(query.trim(), ignoreCase = true) } ||
                    b.tagList.any { it.contains(query.trim(), ignoreCase = true) } ||
                    (b.description ?: "").contains(query.trim(), ignoreCase = true))
        }
        // sortedByDescending is stable, so ties keep their filtered order; "推荐" and any other
        // value fall through and leave the filtered order unchanged.
        when (sort) {
            "热度" -> list = list.sortedByDescending { readersNumber(it.readers) }   // readers 可能带「万」，统一折算成数字排
            "最新" -> list = list.sortedByDescending { it.latestChapter }
            "字数" -> list = list.sortedByDescending { it.totalWords }
        }
        list
    }
    // 精选轮播取 featured:true，没有则回落取前 2 本
    val featured = remember(library.books) { library.books.filter { it.featured }.ifEmpty { library.books.take(2) } }

    // The early return only fires on the first load; a reload while books already exist keeps the
    // current list on screen.
    if (loading && library.books.isEmpty()) {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp, color = brand)
        }
        return
    }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        // —— 标题 ——
        item { Header(library) }

        // —— 顶部搜索 ——
        item { SearchBar(query) { query = it } }

        // —— 精选轮播（搜索时隐藏）——
        if (query.isBlank() && featured.isNotEmpty()) {
            // The featured title and row are emitted only for a blank query and a non-empty
            // featured list.
            item { FeaturedTitle() }
            item { FeaturedRow(featured, onOpenBook) }
        }

        item { ResultHeader(query) }

        // —— 分类 + ↕ 排序（作用于列表）——
        item { CategoryRow(categories, category) { category = it } }
        // SortRow receives the filtered list as well as the current sort key.
        item { SortRow(books, sort) { sort = it } }

        // —— 作品列表 ——
        if (books.isEmpty()) {
            // The callback clears only the query; the selected category stays as it was.
            item { EmptyState(query) { query = "" } }
        } else {
            // Keying items by id lets item state follow a book when the order changes; ids must be
            // unique, because LazyColumn throws on duplicate keys.
            items(books, key = { it.id }) { b -> BookItem(b, onOpenBook) }
        }
    }
}

// ———————————————— 子组件 ————————————————

/** 站名、口号与书库总量。 */
@Composable
private fun Header(library: Library) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 4.dp)) {
        Text(library.siteName, color = ink, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text(library.slogan, color = inkSoft, fontSize = 13.sp)
        Spacer(Modifier.height(2.dp))
        Text(
            "共 ${library.totalBooks} 部作品 · ${"%.1f".format(library.totalWords / 10000f)} 万字",
            color = inkSoft,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun SearchBar(query: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        placeholder = ScreenComposables.Home.searchPlaceholder,
        leadingIcon = ScreenComposables.Home.searchIcon,
        singleLine = true,
        shape = RoundedCornerShape(50),
        colors = fieldColors(),
    )
}

@Composable
private fun LazyItemScope.FeaturedTitle() = ScreenComposables.Home.featuredHeader(this)

private fun readersNumber(text: String?): Float {
    // Trailing 万 marks are stripped and the number is scaled by 10,000: "1.2万" gives 12000, "8500"
    // gives 8500, and null, blank or unparseable text gives 0.
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) return 0f
    val numeric = t.trimEnd('万')
    val base = numeric.toFloatOrNull() ?: return 0f
    return if (t.endsWith("万")) base * 10_000f else base
}

/**
 * RoundedCornerShape(50) is a percentage, so the chip is a full pill. Clipping comes before
 * background and clickable so the fill and ripple follow the pill, and padding comes after
 * clickable so the padded area is tappable.
 */
@Composable
internal fun CategoryChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) brand else cardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) Color.White else inkSoft,
        fontSize = 13.sp
    )
}

@Composable
internal fun FeatureCard(book: Book, onClick: () -> Unit) {
    // Fixed green colours are passed to parseColor as the fallbacks for the gradient ends.
    val from = parseColor(book.coverFrom, Color(0xFF2EB67D))
    val to = parseColor(book.coverTo, Color(0xFF16855A))
    Box(
        modifier = Modifier
            .size(300.dp, 168.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(from, to)))
            .clickable(onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text column whatever width is left after the 12 dp spacer and
            // the 76 dp cover.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    book.title,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    book.subtitle ?: "",
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    book.description ?: "",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                // Inside the fixed 168 dp card height, this weighted spacer pushes the badge row
                // to the bottom of the column.
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The "开始阅读" badge has no click handler of its own; taps reach the card's
                    // clickable.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.22f))
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    ) {
                        Text("开始阅读", color = Color.White, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "${book.author} · ${book.wordsText}",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 11.sp
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            BookCover(book, Modifier.size(76.dp, 106.dp), fontSize = 11.sp)
        }
    }
}
