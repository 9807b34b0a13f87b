/*
 * Builds the shelf screen as one scrolling list from three view-model flows: library, favourites
 * and reading history. The list has these sections in order: a favourites count header, an
 * optional continue-reading card for the first history entry, and the favourite books. When there
 * are no favourites, an empty-state prompt with a button back home takes the place of the books.
 * The last section holds up to eight recent history rows. The screen does no navigation of its
 * own; every tap is handed out through onOpenBook, onContinue or onGoHome. ContinueCard and
 * RecentRow are private row composables that receive an already-resolved book and history entry
 * plus their click callbacks.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.data.HistoryEntry
import com.drarilix.chuantu.ui.components.BookCover
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.ink
import com.drarilix.chuantu.ui.theme.inkSoft

/** 书架：收藏 + 继续阅读 + 最近阅读。 */
@Composable
fun ShelfScreen(
    vm: AppViewModel,
    onOpenBook: (String) -> Unit,
    onContinue: (bookId: String, chapterNo: Int) -> Unit,
    onGoHome: () -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so updates pause while the screen is
    // stopped, and any emission from the three recomposes the whole list.
    val library by vm.library.collectAsStateWithLifecycle()
    val favs by vm.favs.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()

    val books = library.books
    // favBooks keeps library order, not the order of favs, and a favourite id with no matching
    // library book never appears in it.
    val favBooks = books.filter { favs.contains(it.id) }
    // take(8) returns fewer items when history is shorter, so a three-entry history gives three
    // recent rows and an empty history hides the section.
    val recent = history.take(8)
    val continueEntry = history.firstOrNull()
    // This is null when the first history entry's book is no longer in the library, which skips
    // the continue section even though history is not empty.
    val continueBook = continueEntry?.let { e -> books.find { it.id == e.id } }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 8.dp, bottom = 8.dp, end = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "收藏书籍",
                    color = ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(8.dp))
                // The count is of favBooks, not favs: five favourite ids of which four exist in
                // the library show "4 本".
                Text("${favBooks.size} 本", color = inkSoft, fontSize = 11.sp)
            }
        }
        // continueEntry is checked as well so that it smart-casts to non-null for the lambdas
        // below; the compiler cannot infer that from continueBook alone.
        if (continueBook != null && continueEntry != null) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 18.dp, top = 12.dp, bottom = 8.dp, end = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "继续阅读",
                        color = ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            item {
                ContinueCard(
                    book = continueBook,
                    entry = continueEntry,
                    onResume = { onContinue(continueEntry.id, continueEntry.no) },
                    onDetail = { onOpenBook(continueBook.id) },
                )
            }
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 14.dp, bottom = 8.dp, end = 18.dp),
            ) {
                Text(
                    "我的书架",
                    color = ink,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // With no favourites, a single prompt item replaces the book rows, and its button calls
        // onGoHome.
        if (favBooks.isEmpty()) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.MenuBook,
                        contentDescription = null,
                        tint = inkSoft,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("书架还是空的", color = ink, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "心动了？回首页收藏几本吧，再回来继续读。",
                        color = inkSoft,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onGoHome) { Text("逛章节") }
                }
            }
        } else {
            // Keys give each row a stable identity across recompositions; LazyColumn requires them
            // to be unique, so favBooks must not contain two books with the same id.
            items(favBooks, key = { it.id }) { book ->
                val ent = history.find { it.id == book.id }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { onOpenBook(book.id) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The shelf rows use a 52×70 dp cover, smaller than the 62×86 dp cover in
                    // ContinueCard.
                    BookCover(book, modifier = Modifier.size(52.dp, 70.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            book.title,
                            color = ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Progress is shown only when the book has a history entry, formatted as
                        // chapter number then chapter title.
                        if (ent != null) {
                            Text(
                                "第${ent.no}章 ${ent.chapterTitle}",
                                color = inkSoft,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                    }
                    // This heart is decorative, with no content description and no click handler.
                    // Unfavouriting is not possible from this row.
                    Icon(
                        Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        tint = brand,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
        if (recent.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 18.dp, top = 16.dp, bottom = 8.dp, end = 18.dp),
                ) {
                    Text(
                        "最近阅读",
                        color = ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            // History keeps one entry per book and chapter, so its "id:no" key is unique where a
            // book id alone repeats once two chapters of one book have been read.
            items(recent, key = { it.key }) { e ->
                val book = books.find { it.id == e.id }
                // The book is looked up again here because a history entry can outlive its library
                // book.
                RecentRow(e, book) {
                    // A book still in the library resumes at the recorded chapter. Otherwise only
                    // its id is passed to onOpenBook, so the detail route receives an id the
                    // library lacks.
                    if (book != null) onContinue(e.id, e.no) else onOpenBook(e.id)
                }
            }
        }
    }
}

/**
 * Lays out a card whose body opens the detail and whose inner pill resumes reading. The pill's own
 * clickable takes the tap, so pressing it does not also trigger onDetail.
 */
@Composable
private fun ContinueCard(
    book: Book,
    entry: HistoryEntry,
    onResume: () -> Unit,
    onDetail: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onDetail)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This larger cover also passes a font size, which BookCover presumably uses for any text
        // drawn on the cover.
        BookCover(book, modifier = Modifier.size(62.dp, 86.dp), fontSize = 11.sp)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                book.title,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            // A middle dot separates the chapter number from the title here, unlike the shelf and
            // recent rows. The line is ellipsized because the card's text column is narrower than
            // the full row.
            Text(
                "第${entry.no}章 · ${entry.chapterTitle}",
                color = inkSoft,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(brand)
                    .clickable(onClick = onResume)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text("继续阅读", color = Color.White, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Draws one recent-reading line with the title and chapter, and leaves the choice between resuming
 * and opening to the onClick supplied by the caller.
 */
@Composable
internal fun RecentRow(entry: HistoryEntry, book: Book?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                book?.title ?: entry.title,
                color = ink,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "第${entry.no}章 ${entry.chapterTitle}",
                color = inkSoft,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        // The "继续 ›" label is only text, so the whole row is the tap target, and the caller
        // decides whether that tap resumes or opens details.
        Text("继续 ›", color = brand, fontSize = 12.sp)
    }
}
