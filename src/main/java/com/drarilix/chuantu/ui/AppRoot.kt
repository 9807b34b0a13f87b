/*
 * The app's navigation: three tabs (书城 / 书架 / 我的) under a bottom bar, and a stack of pages
 * opened over them (book detail, reader, login). Each onBack and the system back pop one page.
 * The view model's messages are shown as toasts while the root is on screen.
 */
package com.drarilix.chuantu.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.ui.screens.BookDetailScreen
import com.drarilix.chuantu.ui.screens.HomeScreen
import com.drarilix.chuantu.ui.screens.LoginScreen
import com.drarilix.chuantu.ui.screens.MineScreen
import com.drarilix.chuantu.ui.screens.ReaderScreen
import com.drarilix.chuantu.ui.screens.ShelfScreen
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.cardWhite
import com.drarilix.chuantu.ui.theme.inkSoft

/** A page opened over the tabs. */
private sealed interface Page {
    data class Detail(val bookId: String) : Page
    data class Reader(val bookId: String, val chapterNo: Int, val autoTts: Boolean) : Page
    data object Login : Page
}

private val tabs = listOf("书城" to Icons.Outlined.Home, "书架" to Icons.Outlined.CollectionsBookmark, "我的" to Icons.Outlined.Person)

@Composable
fun AppRoot(vm: AppViewModel) {
    val context = LocalContext.current
    LaunchedEffect(vm) {
        vm.messages.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    var tab by rememberSaveable { mutableIntStateOf(0) }
    val pages = remember { mutableStateListOf<Page>() }
    val back: () -> Unit = { pages.removeLastOrNull() }
    val openBook: (String) -> Unit = { pages.add(Page.Detail(it)) }
    BackHandler(enabled = pages.isNotEmpty(), onBack = back)

    when (val page = pages.lastOrNull()) {
        is Page.Detail -> BookDetailScreen(vm, page.bookId, back) { id, no, autoTts ->
            pages.add(Page.Reader(id, no, autoTts))
        }
        is Page.Reader -> ReaderScreen(vm, page.bookId, page.chapterNo, page.autoTts, back)
        Page.Login -> LoginScreen(vm, back)
        null -> Scaffold(
            bottomBar = {
                NavigationBar(containerColor = cardWhite) {
                    tabs.forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { tab = i },
                            icon = { Icon(icon, null) },
                            label = { Text(label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = brand,
                                selectedTextColor = brand,
                                unselectedIconColor = inkSoft,
                                unselectedTextColor = inkSoft,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                when (tab) {
                    0 -> HomeScreen(vm, openBook)
                    1 -> ShelfScreen(
                        vm,
                        onOpenBook = openBook,
                        onContinue = { id, no -> pages.add(Page.Reader(id, no, false)) },
                        onGoHome = { tab = 0 },
                    )
                    else -> MineScreen(vm) { pages.add(Page.Login) }
                }
            }
        }
    }
}
