/*
 * Renders the "mine" tab: a profile header with login or logout, favourite and history counts, a
 * row of reading themes, a settings list, and two dialogs for the service address and for binding
 * a phone number. Account, list, busy and theme state are read from the view model, and every
 * action is handed back to it. The only local state is which dialog is open plus the phone, code
 * and countdown values of the bind form. The bind form has to go in order: a code must be sent to
 * an 11-digit number before it can be confirmed.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.cardWhite
import com.drarilix.chuantu.ui.theme.ink
import com.drarilix.chuantu.ui.theme.inkSoft
import com.drarilix.chuantu.ui.theme.line
import com.drarilix.chuantu.ui.theme.readingThemes
import kotlinx.coroutines.delay

@Composable
fun MineScreen(vm: AppViewModel, onLogin: () -> Unit) {
    // These flows are collected with lifecycle awareness, so collection stops while the screen is
    // below the started state and picks up again when it returns; each new value recomposes the
    // screen.
    val user by vm.user.collectAsStateWithLifecycle()
    val favs by vm.favs.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    // Dialog visibility is screen-local and does not survive leaving this composable, unlike the
    // view model state above.
    var showUrlDialog by remember { mutableStateOf(false) }
    var showBindDialog by remember { mutableStateOf(false) }
    // These three busy flags come from the view model; they switch the sync spinner, the send-code
    // label and the enabled state of the two dialog buttons.
    val syncing by vm.syncing.collectAsStateWithLifecycle()
    val sendingCode by vm.sendingCode.collectAsStateWithLifecycle()
    val authBusy by vm.authBusy.collectAsStateWithLifecycle()

    // 绑定手机号二步流程内联状态
    var bindPhone by remember { mutableStateOf("") }
    // The bind form state lives at screen level, not inside the dialog, so it outlives closing the
    // dialog; the phone row resets phone and code each time it opens the dialog.
    var bindCode by remember { mutableStateOf("") }
    // Seconds left before a code can be re-sent; 0 means no countdown is running.
    var bindLeft by remember { mutableIntStateOf(0) }
    // The effect is keyed on bindLeft, so every decrement restarts it. Setting 60 gives 60
    // one-second steps down to 0, where the guard stops the loop. Because the counter sits at
    // screen level, the countdown keeps running after the dialog is closed.
    LaunchedEffect(bindLeft) { if (bindLeft > 0) { delay(1000); bindLeft-- } }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp)
    ) {
        // 顶部渐变卡：头像 + 名字 + 登录按钮
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFFFE7D9),
                            MaterialTheme.colorScheme.background,
                        )
                    )
                )
                .padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(brand, Color(0xFFB93A00)),
                            )
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the first character of the nickname, or a fixed fallback
                    // character when there is no user or the nickname is null.
                    Text(
                        user?.nickname?.take(1) ?: "川",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Serif,
                    )
                }
                Spacer(Modifier.size(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(user?.nickname ?: "未登录", color = ink, style = MaterialTheme.typography.titleLarge)
                    // The user property is a delegated value, so the null check does not
                    // smart-cast it and the username is read with !!.
                    Text(
                        if (user != null) "@${user!!.username} · 云端已连接" else "登录后书架与进度多端同步",
                        color = inkSoft, fontSize = 12.sp,
                    )
                }
                // A logged-out user gets the login button, which calls back to the caller; a
                // logged-in user gets a logout button that goes straight to the view model.
                if (user == null) {
                    Button(
                        onClick = onLogin,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(containerColor = brand),
                    ) { Text("登录 / 注册", color = Color.White) }
                } else {
                    TextButton(onClick = { vm.logout() }) { Text("退出登录", color = inkSoft) }
                }
            }

            Spacer(Modifier.height(18.dp))
            // 数据卡
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(cardWhite)
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The counts are the sizes of the collected lists, so they update as soon as the
                // view model emits new favourites or history.
                StatCell("收藏", favs.size.toString(), Modifier.weight(1f))
                StatCell("阅读记录", history.size.toString(), Modifier.weight(1f))
                StatCell("朗读", "原生 TTS", Modifier.weight(1f))
            }
        }

        // 阅读偏好
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each theme takes an equal share of the row. The one whose key matches vm.themeName
            // is tinted with the brand colour, and tapping any theme applies its key through the
            // view model.
            readingThemes.forEach { t ->
                val active = vm.themeName == t.key
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (active) brand.copy(alpha = 0.10f) else cardWhite)
                        .clickable { vm.applyTheme(t.key) }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(0.7f)
                            .height(20.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(t.bg)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t.name,
                        color = if (active) brand else inkSoft,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // 设置列表
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(cardWhite)
        ) {
            // The trailing slot shows a small spinner while syncing, and the description changes
            // with it. The row stays clickable during a sync, so syncNow may be called again.
            SettingRow(
                icon = { SyncGlyph() },
                title = "云同步",
                desc = if (syncing) "同步中…" else "书架与阅读进度合并到云端",
                trailing = {
                    if (syncing) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = brand,
                        strokeWidth = 2.dp,
                    ) else Text("立即同步", color = brand, fontSize = 12.sp)
                },
                onClick = { vm.syncNow() },
                showDivider = true,
            )
            if (user != null) {
                // The stored phone is shown masked as its first three and last four characters,
                // e.g. 13800138000 becomes 138****8000. A blank phone shows the not-bound hint
                // instead.
                val phone = user!!.phone
                SettingRow(
                    icon = { PhoneGlyph() },
                    title = "手机号",
                    desc = if (phone.isBlank()) "未绑定 · 绑定后可用验证码登录" else phone.take(3) + "****" + phone.takeLast(4),
                    onClick = {
                        bindPhone = phone
                        bindCode = ""
                        showBindDialog = true
                    },
                    trailing = null,
                    showDivider = true,
                )
            }
            // The description reads the base URL from prefs on each recomposition, so a value
            // saved in the dialog shows up on the next recomposition.
            SettingRow(
                icon = { ServerGlyph() },
                title = "服务地址",
                desc = vm.prefs.baseUrl,
                onClick = { showUrlDialog = true },
                trailing = null,
                showDivider = true,
            )
            SettingRow(
                icon = { ListenGlyph() },
                title = "听书说明",
                desc = "阅读页点耳机图标即可朗读，支持锁屏后台播放",
                onClick = { vm.toast("在阅读页点击右上角耳机即可开始朗读") },
                trailing = null,
                showDivider = true,
            )
            // This row is informational only; its click handler does nothing, though the row still
            // shows the ripple and the chevron.
            SettingRow(
                icon = { SourceGlyph() },
                title = "内容来源",
                desc = "内置书库 + 站点 api.php（作家发布的作品）",
                trailing = null,
                onClick = {},
                showDivider = true,
            )
            SettingRow(
                icon = { AboutGlyph() },
                title = "关于",
                desc = "川途守心 2.2 · Kotlin + Jetpack Compose 原生版",
                onClick = { vm.toast("川途守心 2.2 · 原生 Android 客户端") },
                trailing = null,
                showDivider = false,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "川途书城 · 好书在手，川途不孤",
            color = inkSoft, fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        )
    }

    // 服务地址设置弹窗
    if (showUrlDialog) {
        // Because remember sits inside the if, the field is created again from the saved base URL
        // each time the dialog opens, so cancelling throws away the edits.
        var input by remember { mutableStateOf(vm.prefs.baseUrl) }
        // Saving hands the text to updateBaseUrl, which stores it (blank goes back to the default
        // address) and fetches the library again from there, then closes the dialog.
        AlertDialog(
            onDismissRequest = { showUrlDialog = false },
            containerColor = cardWhite,
            title = { Text("服务地址", color = ink) },
            text = {
                Column {
                    Text(
                        "留空或填写站点根地址，例如 https://www.novel.example/novel",
                        color = inkSoft, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.updateBaseUrl(input)
                    showUrlDialog = false
                }) { Text("保存", color = brand) }
            },
            dismissButton = {
                TextButton(onClick = { showUrlDialog = false }) { Text("取消", color = inkSoft) }
            },
        )
    }

    // 绑定手机号弹窗：第一步发码，第二步填码确认（含更换号码）
    if (showBindDialog) {
        // Confirming sends the trimmed phone and code to the view model and closes the dialog only
        // when the callback reports success. The button is disabled while authBusy is true to
        // block repeated submits.
        AlertDialog(
            onDismissRequest = { showBindDialog = false },
            containerColor = cardWhite,
            title = { Text("绑定 / 更换手机号", color = ink) },
            text = {
                Column {
                    Text("绑定后，微信 / 密码登录与手机号验证码登录就是同一个账号；也可以用来更换已绑定的号码。",
                        color = inkSoft, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    // The length check runs on the raw text before filtering: an edit longer than
                    // 11 characters is dropped whole, and a shorter one keeps only its digits,
                    // e.g. "138-0013" becomes "1380013".
                    OutlinedTextField(
                        value = bindPhone,
                        onValueChange = { if (it.length <= 11) bindPhone = it.filter(Char::isDigit) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("手机号") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The code field works the same way with a 6-character cap; it uses the
                    // number-password keyboard so the digits are masked.
                    OutlinedTextField(
                        value = bindCode,
                        onValueChange = { if (it.length <= 6) bindCode = it.filter(Char::isDigit) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("验证码") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Sending is allowed only when no send is in flight, no countdown is running
                    // and the phone has exactly 11 digits. A sent code starts the 60-second
                    // countdown, and a development code fills the code field.
                    TextButton(
                        onClick = {
                            vm.sendCode(bindPhone, "bind") { devCode -> bindLeft = 60; if (devCode != null) bindCode = devCode }
                        },
                        enabled = !sendingCode && bindLeft == 0 && bindPhone.length == 11,
                    ) {
                        Text(
                            when {
                                // The in-flight state wins over the countdown in the label, e.g.
                                // while sending it reads the sending text even if bindLeft is
                                // still above 0.
                                sendingCode -> "发送中…"
                                bindLeft > 0 -> "${bindLeft}s 后可重发"
                                else -> "发送验证码"
                            },
                            color = brand, fontSize = 12.sp,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.bindPhone(bindPhone.trim(), bindCode.trim()) { showBindDialog = false }
                    },
                    enabled = !authBusy,
                ) { Text("确认绑定", color = brand) }
            },
            dismissButton = {
                TextButton(onClick = { showBindDialog = false }) { Text("取消", color = inkSoft) }
            },
        )
    }
}

/**
 * Stacks a large serif value over a small muted label, centred; the weight modifier passed in by
 * the caller makes the cells share the width equally.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = ink, fontSize = 17.sp, fontFamily = FontFamily.Serif)
        Spacer(Modifier.height(2.dp))
        Text(label, color = inkSoft, fontSize = 11.sp)
    }
}

/**
 * A clickable settings row with an icon, a title, and a one-line description that is cut off with
 * an ellipsis when too long. The trailing slot replaces the default chevron, and an inset hairline
 * divider can be drawn under the row.
 */
@Composable
private fun SettingRow(
    icon: @Composable () -> Unit,
    title: String,
    desc: String,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
    showDivider: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp)
            Text(desc, color = inkSoft, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A null trailing slot falls back to the chevron glyph, so every row shows something at
        // its end.
        if (trailing != null) trailing() else Text("›", color = line, fontSize = 16.sp)
    }
    // The divider is drawn outside the Row, so it is not part of the click area. Its 44dp start
    // inset keeps it from running under the icon column, and it is skipped on the last row.
    if (showDivider) Box(Modifier.fillMaxWidth().padding(start = 44.dp).height(1.dp).background(line.copy(alpha = 0.6f)))
}

// 设置列表的图标
@Composable private fun SyncGlyph() = ScreenComposables.Mine.syncIcon()
@Composable private fun PhoneGlyph() = ScreenComposables.Mine.phoneIcon()
@Composable private fun ServerGlyph() = ScreenComposables.Mine.serverIcon()
@Composable private fun ListenGlyph() = ScreenComposables.Mine.listenIcon()
@Composable private fun SourceGlyph() = ScreenComposables.Mine.sourceIcon()
@Composable private fun AboutGlyph() = ScreenComposables.Mine.aboutIcon()
