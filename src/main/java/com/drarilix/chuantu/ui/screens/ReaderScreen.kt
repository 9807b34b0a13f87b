/*
 * Renders the reading screen for one chapter: a scrolling list with the chapter title followed by
 * its paragraphs, plus top and bottom bars, a floating text-to-speech panel, and bottom sheets for
 * settings and the table of contents. ReaderScreen reads session, loading and TTS state from
 * AppViewModel and sends every user action back through it. Effects keyed on the chapter restore
 * and record the scroll position, and while speech plays the list follows the spoken paragraph.
 * List item 0 is always the title, so paragraph i is list item i + 1; HEADER_ITEMS carries that
 * offset.
 */
package com.drarilix.chuantu.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.tts.TtsText
import com.drarilix.chuantu.ui.theme.ReadingTheme
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.readingTheme
import com.drarilix.chuantu.ui.theme.readingThemes
import kotlinx.coroutines.flow.collectLatest

/**
 * Only bookId is checked against the session before content is drawn, so turning chapters through
 * the view model or the table of contents shows the new chapter without changing the route
 * parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(vm: AppViewModel, bookId: String, chapterNo: Int, autoTts: Boolean, onBack: () -> Unit) {
    // These three flows drive every recomposition below, and collectAsStateWithLifecycle stops
    // collecting while the screen is not at least started.
    val session by vm.session.collectAsStateWithLifecycle()
    val loading by vm.readerLoading.collectAsStateWithLifecycle()
    val ttsState = vm.tts.state.collectAsStateWithLifecycle()
    val tts by ttsState
    val t = readingTheme(vm.themeName)
    val listState = rememberLazyListState()
    val context = LocalContext.current

    // Tapping a paragraph while not listening flips barsVisible, which hides or shows the top bar,
    // the bottom bar and, when paused, the TTS panel.
    val barsState = remember { mutableStateOf(true) }
    var barsVisible by barsState
    var settingsOpen by remember { mutableStateOf(false) }
    var tocOpen by remember { mutableStateOf(false) }

    // Whether this route has been opened; it outlives recreation, so a screen composed again for
    // the same route keeps the chapter that was turned to.
    var routeOpened by rememberSaveable(bookId, chapterNo) { mutableStateOf(false) }

    // Open the requested chapter (or resume) whenever the route destination changes.
    LaunchedEffect(bookId, chapterNo) {
        // The session is read directly instead of through the collected state, so the check uses
        // the latest value when the effect starts.
        val cur = vm.session.value
        if (routeOpened && cur?.bookId == bookId) return@LaunchedEffect
        routeOpened = true
        // A missing session or a different book or chapter needs a fresh load; autoTts is passed
        // on so playback can start once loading finishes.
        if (cur == null || cur.bookId != bookId || cur.chapterNo != chapterNo) {
            vm.openChapter(bookId, chapterNo, autoTts)
        } else if (autoTts) {
            // The chapter is already open, so playback starts at the saved paragraph index without
            // reloading.
            vm.playTts(vm.scrollOf(bookId, chapterNo), true)
        }
    }

    // Status-/nav-bar contrast to match the reading theme.
    SideEffectBars(t.dark)

    // Keep the screen on while TTS is playing.
    DisposableEffect(tts.playing) {
        // If the context is not an Activity, window is null and every flag call is skipped.
        val window = (context as? Activity)?.window
        if (tts.playing) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // onDispose runs whenever tts.playing changes as well as when the screen leaves
        // composition, so the flag is cleared and then set again as needed and never outlives the
        // screen.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    val s = session
    // While a load is in progress a spinner shows; otherwise the failure text shows. The early
    // return also means none of the chapter effects below start until the session matches this
    // book.
    if (s == null || s.bookId != bookId) {
        Box(Modifier.fillMaxSize().background(t.bg), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp, color = brand)
            else Text("章节加载失败，返回重试", color = t.sub, fontSize = 14.sp)
        }
        return
    }

    // Pre-split paragraphs into TTS pieces as character ranges.
    val pieceRanges = remember(s.paragraphs) { s.paragraphs.map { p -> TtsText.pieces(p).map { it.start until it.end } } }

    // TTS state is tied to a chapter by the key "bookId:chapterNo", for example book "b1", chapter
    // 3 gives "b1:3". Highlighting, the panel and following the spoken paragraph all apply only
    // when it matches.
    val sameChapter = tts.chapterKey == "${s.bookId}:${s.chapterNo}"
    val playingHere = sameChapter && tts.playing
    // While listening, a paragraph row highlights the spoken sentence and a tap seeks to it.
    val paragraphItem = ParagraphItem(s, playingHere, vm, t, ttsState, pieceRanges, barsState)

    // Restore the saved reading position when the chapter changes.
    LaunchedEffect(s.bookId, s.chapterNo) {
        // The saved value is a paragraph index; adding 1 skips the title item. For example, with
        // 10 paragraphs, saved 4 scrolls to item 5, and saved 12 becomes 13, capped to 10, the
        // last paragraph. Saved 0 scrolls to item 0, so the title stays visible.
        val saved = vm.scrollOf(s.bookId, s.chapterNo)
        val to = if (saved > 0) (saved + HEADER_ITEMS).coerceAtMost(s.paragraphs.size) else 0
        listState.scrollToItem(to)
    }

    // Remember the first visible paragraph as the resume position.
    LaunchedEffect(s.bookId, s.chapterNo) {
        // snapshotFlow emits each time the first visible item changes. Items 0 (the title) and 1
        // both store paragraph 0. The collector is restarted when the chapter key changes, so
        // positions are never stored under the previous chapter.
        snapshotFlow { listState.firstVisibleItemIndex }.collectLatest { firstVisible ->
            vm.saveScroll(s.bookId, s.chapterNo, (firstVisible - HEADER_ITEMS).coerceAtLeast(0))
        }
    }

    // Follow the spoken paragraph while playing.
    LaunchedEffect(sameChapter, tts.para, tts.playing) {
        if (sameChapter && tts.playing) {
            // Same header offset as the restore step: paragraph 7 is list item 8, capped at the
            // last item index.
            val idx = (tts.para + HEADER_ITEMS).coerceAtMost(s.paragraphs.size)
            // The list scrolls only when the spoken paragraph is off screen, so moving between
            // sentences of a paragraph that is already visible does not move the page.
            if (listState.layoutInfo.visibleItemsInfo.none { it.index == idx }) {
                listState.animateScrollToItem(idx)
            }
        }
    }

    Box(Modifier.fillMaxSize().background(t.bg)) {
        Column(Modifier.fillMaxSize()) {
            if (barsVisible) {
                ReaderTopBar(s.chapterNo, s.chapterCount, s.chapterTitle, t, sameChapter, playingHere, onBack) {
                    // If the TTS state belongs to this chapter, the button pauses or resumes it;
                    // otherwise playback starts from the first paragraph on screen.
                    if (sameChapter) vm.toggleTts() else vm.playTts(firstVisiblePara(listState))
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .then(if (barsVisible) Modifier else Modifier.statusBarsPadding()),
                state = listState,
                contentPadding = PaddingValues(start = 22.dp, top = 18.dp, end = 22.dp, bottom = 120.dp),
            ) {
                // This title item is the one header counted by HEADER_ITEMS; adding items above
                // the paragraphs requires changing that constant.
                item {
                    Text(
                        s.chapterTitle, color = t.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }
                items(s.paragraphs.size, itemContent = paragraphItem)
            }
        }

        // Floating bars anchored to the bottom; tap the page to toggle chrome.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // While speech plays, the panel stays visible even with the bars hidden; when paused
            // it shows only with the bars.
            if (sameChapter && (barsVisible || tts.playing)) {
                TtsPanel(
                    playing = tts.playing, index = tts.index, total = tts.total, rate = tts.rate, theme = t,
                    onPrev = { vm.prevSentence() }, onNext = { vm.nextSentence() },
                    onToggle = { vm.toggleTts() }, onSpeed = { settingsOpen = true },
                )
            }
            if (barsVisible) {
                ReaderBottomBar(
                    theme = t, hasPrev = s.hasPrev, hasNext = s.hasNext,
                    onPrev = { vm.turnChapter(false) }, onNext = { vm.turnChapter(true) },
                    onToc = { tocOpen = true }, onSettings = { settingsOpen = true },
                )
            }
        }
    }

    // This sheet opens from both the bottom bar's settings button and the TTS panel's speed chip.
    if (settingsOpen) {
        ModalBottomSheet(
            onDismissRequest = { settingsOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = t.panel, contentColor = t.text,
        ) { SettingsSheet(vm, t) }
    }
    if (tocOpen) {
        ModalBottomSheet(
            onDismissRequest = { tocOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = t.panel, contentColor = t.text,
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text(
                    "目录 · 共 ${s.chapterCount} 章",
                    color = t.text, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                )
                LazyColumn(Modifier.height(420.dp)) {
                    // Chapter numbers are 1-based: row index 0 is chapter 1, and the current
                    // chapter is drawn in the brand color.
                    items(s.chapterCount) { idx ->
                        val no = idx + 1
                        Text(
                            "第 $no 章",
                            color = if (no == s.chapterNo) brand else t.text,
                            fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // The sheet is closed before loading. autoTts is false, so
                                    // picking a chapter never starts speech. The chapter-keyed
                                    // effects then restore that chapter's saved position.
                                    tocOpen = false
                                    vm.openChapter(s.bookId, no, false)
                                }
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Number of list items that come before the first paragraph; list index minus this gives a
 * paragraph index.
 */
private const val HEADER_ITEMS = 1

/** First visible reading-ordered paragraph index (excludes the title header item). */
private fun firstVisiblePara(listState: LazyListState): Int =
    (listState.firstVisibleItemIndex - HEADER_ITEMS).coerceAtLeast(0)

/**
 * Matches the status and navigation bar icon contrast to the reading theme: a dark theme turns off
 * the light-bar appearance. When dark changes or the screen leaves, onDispose sets both bars back
 * to the light appearance. Nothing happens if the context is not an Activity.
 */
@Composable
private fun SideEffectBars(dark: Boolean) {
    val view = LocalView.current
    val context = LocalContext.current
    DisposableEffect(dark) {
        val window = (context as? Activity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
        onDispose {
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, view)
                controller.isAppearanceLightStatusBars = true
                controller.isAppearanceLightNavigationBars = true
            }
        }
    }
}

/**
 * Top bar with back, chapter title, position as "chapter / count", and a TTS button. ttsReady
 * means the TTS state belongs to this chapter: only then is the icon in the brand color, and it
 * shows pause only when that state is also playing; otherwise it shows headphones.
 */
@Composable
private fun ReaderTopBar(
    chapterNo: Int,
    chapterCount: Int,
    chapterTitle: String,
    theme: ReadingTheme,
    ttsReady: Boolean,
    playing: Boolean,
    onBack: () -> Unit,
    onTts: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(theme.panel.copy(alpha = 0.96f))
            .statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = theme.text) }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                chapterTitle, color = theme.text, fontSize = 14.sp, maxLines = 1,
            )
            Text("第 $chapterNo / $chapterCount 章", color = theme.sub, fontSize = 11.sp)
        }
        IconButton(onClick = onTts) {
            Icon(
                if (ttsReady && playing) Icons.Outlined.Pause else Icons.Outlined.Headphones,
                contentDescription = "听书", tint = if (ttsReady) brand else theme.text,
            )
        }
    }
}

/**
 * Bottom chapter bar. hasPrev and hasNext disable the previous and next chapter actions at either
 * end of the book, while the contents and settings actions are always enabled.
 */
@Composable
private fun ReaderBottomBar(
    theme: ReadingTheme,
    hasPrev: Boolean,
    hasNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToc: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(theme.panel.copy(alpha = 0.97f))
            .navigationBarsPadding().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarAction("目录", Icons.Outlined.List, theme, onToc)
        BarAction("上一章", Icons.Outlined.SkipPrevious, theme, onPrev, enabled = hasPrev)
        BarAction("下一章", Icons.Outlined.SkipNext, theme, onNext, enabled = hasNext)
        BarAction("设置", Icons.Outlined.FormatSize, theme, onSettings)
    }
}

/**
 * A disabled action ignores clicks, and both its icon and its label are drawn in the secondary
 * color at 40% opacity.
 */
@Composable
private fun BarAction(label: String, icon: ImageVector, theme: ReadingTheme, onClick: () -> Unit, enabled: Boolean = true) {
    Column(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(21.dp), tint = if (enabled) theme.text else theme.sub.copy(alpha = 0.4f))
        Spacer(Modifier.height(3.dp))
        Text(label, color = if (enabled) theme.sub else theme.sub.copy(alpha = 0.4f), fontSize = 10.sp)
    }
}

/**
 * Floating playback panel. index is 0-based and shown plus one, so index 0 of 12 reads "1 / 12".
 * The rate shows with one decimal, for example 1.5 reads "1.5×", and tapping it opens the settings
 * sheet.
 */
@Composable
private fun TtsPanel(
    playing: Boolean,
    index: Int,
    total: Int,
    rate: Float,
    theme: ReadingTheme,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToggle: () -> Unit,
    onSpeed: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp)).background(if (theme.dark) Color(0xFF232A31) else Color(0xFFFFF6EF))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (playing) "朗读中" else "已暂停", color = brand, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(10.dp))
        Text("${index + 1} / $total 句", color = theme.sub, fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        Text(
            "${"%.1f".format(rate)}×",
            color = theme.text, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(theme.panel)
                .clickable(onClick = onSpeed).padding(horizontal = 10.dp, vertical = 4.dp),
        )
        Spacer(Modifier.width(6.dp))
        IconButton(onClick = onPrev, modifier = Modifier.size(38.dp)) { Icon(Icons.Outlined.SkipPrevious, "上一句", tint = theme.text) }
        IconButton(onClick = onToggle, modifier = Modifier.size(44.dp)) {
            Icon(if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, contentDescription = if (playing) "暂停" else "播放", modifier = Modifier.size(30.dp), tint = brand)
        }
        IconButton(onClick = onNext, modifier = Modifier.size(38.dp)) { Icon(Icons.Outlined.SkipNext, "下一句", tint = theme.text) }
    }
}

/**
 * Font size, line height and theme are applied through the model as soon as they change. The
 * speech rate is only kept locally while the slider is dragged and is applied once when the drag
 * ends. The local rate is read from the model each time the sheet is opened, because the sheet
 * leaves composition when it closes.
 */
@Composable
private fun SettingsSheet(model: AppViewModel, theme: ReadingTheme) {
    var rate by remember { mutableFloatStateOf(model.ttsRate) }
    Column(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("阅读设置", color = theme.text, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        // toInt truncates, but the stepped slider below only yields whole sizes anyway.
        Text("字号 ${model.fontSize.toInt()}", color = theme.sub, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("A", color = theme.sub, fontSize = 13.sp)
            // A range of 15 to 30 with 14 steps gives 16 stops, one per whole size: 15, 16, and so
            // on up to 30.
            Slider(
                value = model.fontSize, onValueChange = { model.applyFontSize(it) },
                valueRange = 15f..30f, steps = 14,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                colors = SliderDefaults.colors(activeTrackColor = brand, thumbColor = brand),
            )
            Text("A", color = theme.sub, fontSize = 22.sp)
        }
        Text("行距 ${"%.1f".format(model.lineHeight)}", color = theme.sub, fontSize = 12.sp)
        // steps = 0 makes line height continuous between 1.4 and 2.6; the label rounds it to one
        // decimal.
        Slider(
            value = model.lineHeight, onValueChange = { model.applyLineHeight(it) },
            valueRange = 1.4f..2.6f, steps = 0,
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(activeTrackColor = brand, thumbColor = brand),
        )
        Spacer(Modifier.height(8.dp))
        Text("背景", color = theme.sub, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // One tile per reading theme, filled with its background color. The check mark follows
            // the theme passed in, which updates after applyTheme changes the view model's theme.
            readingThemes.forEach { rt ->
                Column(
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { model.applyTheme(rt.key) }.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(62.dp, 40.dp).clip(RoundedCornerShape(10.dp)).background(rt.bg),
                    ) {
                        if (rt.key == theme.key) Text("✓", modifier = Modifier.align(Alignment.Center), color = brand, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(rt.name, color = theme.sub, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("朗读语速 ${"%.1f".format(rate)}×", color = theme.sub, fontSize = 12.sp)
        // Dragging only updates the label; applyTtsRate is called once with the final value in
        // onValueChangeFinished.
        Slider(
            value = rate, onValueChange = { rate = it },
            valueRange = 0.5f..2.5f, steps = 0,
            modifier = Modifier.fillMaxWidth(),
            onValueChangeFinished = { model.applyTtsRate(rate) },
            colors = SliderDefaults.colors(activeTrackColor = brand, thumbColor = brand),
        )
        Spacer(Modifier.height(20.dp))
    }
}
