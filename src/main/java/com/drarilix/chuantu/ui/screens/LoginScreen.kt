/*
 * Renders the sign-in screen and passes its input to AppViewModel. It offers a phone-and-SMS-code
 * form, a username/password form with a login/register toggle, and an optional WeChat row. Flows
 * from the view model control which buttons are enabled and which hints show. Typed text and tab
 * choices live in remembered local state. The auth config is requested once on entry, and the
 * private do* helpers hand each request a callback that calls onBack.
 */
package com.drarilix.chuantu.ui.screens

import android.content.Context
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.auth.WeChatAuth
import com.drarilix.chuantu.data.AuthConfig
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.cardWhite
import com.drarilix.chuantu.ui.theme.ink
import com.drarilix.chuantu.ui.theme.inkSoft
import com.drarilix.chuantu.ui.theme.line
import com.drarilix.chuantu.ui.theme.paper
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(vm: AppViewModel, onBack: () -> Unit) {
    // These four flows are read lifecycle-aware. busy locks every submit control, sending locks
    // the send-code button, and cfg/cfgLoaded gate the SMS hint, the automatic tab switch and the
    // WeChat row.
    val busy by vm.authBusy.collectAsStateWithLifecycle()
    val sending by vm.sendingCode.collectAsStateWithLifecycle()
    val cfg by vm.authConfig.collectAsStateWithLifecycle()
    val cfgLoaded by vm.authConfigLoaded.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // 0 = 手机号(默认), 1 = 账号密码(回退)
    var mode by remember { mutableIntStateOf(0) }
    // Records that the automatic fallback to the password tab has fired, so it fires at most once
    // per time this screen enters composition.
    var autoSwitched by remember { mutableStateOf(false) }
    // Only matters on the password tab: it picks register (with nickname) or plain login.
    var registerMode by remember { mutableStateOf(false) }

    // All form fields are remembered at this level, so values typed on one tab survive switching
    // to the other tab and back.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The effect below is keyed on countdown, so each one-second decrement restarts it. Setting 60
    // gives 60 ticks down to 0, and at 0 the send button can be enabled again.
    var countdown by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the config request runs once when the screen enters composition.
    LaunchedEffect(Unit) { vm.loadAuthConfig() }
    // 未开通短信 → 自动切到账号密码
    LaunchedEffect(cfgLoaded) {
        // The effect also runs while cfgLoaded is still false, and this guard makes that first run
        // do nothing.
        if (cfgLoaded && !autoSwitched) {
            if (!cfg.smsReady && !cfg.devMode) {
                autoSwitched = true
                // The tab only moves if the user has typed nothing on the phone form yet, so
                // partly entered phone input is not hidden from them.
                if (phone.isEmpty() && code.isEmpty()) mode = 1
            }
        }
    }
    // 验证码倒计时
    LaunchedEffect(countdown) { if (countdown > 0) { delay(1000); countdown -= 1 } }

    Column(
        Modifier.fillMaxSize().background(paper).statusBarsPadding(),
    ) {
        // 顶栏
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = inkSoft)
            }
        }

        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            // 品牌头
            Text("川途守心", color = ink, fontSize = 32.sp, fontFamily = FontFamily.Serif)
            Spacer(Modifier.height(6.dp))
            Text("登录后书架与阅读进度自动多端同步", color = inkSoft, fontSize = 12.sp)

            Spacer(Modifier.height(24.dp))

            // 模式切换
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(cardWhite).padding(4.dp),
            ) {
                // The selected tab is index 0 (phone) or 1 (password). The top-level comment on
                // mode gives the mapping.
                ModeTab("手机号登录", mode == 0) { mode = 0 }
                ModeTab("账号密码", mode == 1) { mode = 1 }
            }

            Spacer(Modifier.height(20.dp))

            // On the phone tab the phone input keeps digits only and caps them at 11. For example,
            // "138-0013" becomes "1380013".
            if (mode == 0) {
                // ── 手机号 + 验证码（登录=无则注册）──
                AuthField(phone, { phone = it.filter(Char::isDigit).take(11) }, "手机号", keyboardType = KeyboardType.Phone)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Codes keep digits only, capped at 6. The NumberPassword keyboard is a
                        // keyboard choice only; password stays false here, so the digits remain
                        // visible.
                        AuthField(code, { code = it.filter(Char::isDigit).take(6) }, "验证码", keyboardType = KeyboardType.NumberPassword)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Enabled only when no send is in flight, no countdown is running and the
                    // phone has exactly 11 digits. The label shows "sending" first, then the
                    // remaining seconds, then the default prompt.
                    Button(
                        onClick = {
                            vm.sendCode(phone, "login") { devCode ->
                                countdown = 60
                                // When the view model passes back a non-empty dev code, it is
                                // filled into the code field so no SMS needs to be read.
                                if (!devCode.isNullOrEmpty()) code = devCode
                            }
                        },
                        modifier = Modifier.height(56.dp),
                        enabled = !sending && countdown == 0 && phone.length == 11,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brand.copy(alpha = 0.1f), contentColor = brand,
                            disabledContainerColor = line.copy(alpha = 0.35f), disabledContentColor = inkSoft),
                    ) { Text(if (sending) "发送中" else if (countdown > 0) "${countdown}s" else "获取验证码", fontSize = 12.sp) }
                }
                Spacer(Modifier.height(10.dp))
                // Uses the same condition as the auto-switch, but without autoSwitched, so the
                // warning stays while the user is on the phone tab.
                if (cfgLoaded && !cfg.smsReady && !cfg.devMode) {
                    Text("短信通道尚未开通，请先用账号密码登录", color = brand, fontSize = 11.sp)
                } else {
                    Text("未注册的手机号验证后将自动创建账号", color = inkSoft, fontSize = 11.sp)
                }
                Spacer(Modifier.height(22.dp))
                // Nothing is checked locally beyond the input filters. Whether the code is
                // accepted is left to vm.phoneLogin.
                PrimaryButton("登录 / 注册", busy) { doPhone(vm, phone, code, onBack) }
            } else {
                // ── 账号密码：[登录|注册] 互斥切换 ──
                Row(Modifier.clip(RoundedCornerShape(50)).background(cardWhite).padding(4.dp)) {
                    // The two tabs exclude each other because both write the single registerMode
                    // flag.
                    ModeTab("登录", !registerMode) { registerMode = false }
                    ModeTab("注册", registerMode) { registerMode = true }
                }
                Spacer(Modifier.height(16.dp))
                AuthField(username, { username = it }, "用户名")
                Spacer(Modifier.height(12.dp))
                AuthField(password, { password = it }, "密码", password = true)
                // The nickname field is shown only when registering. If it is left blank,
                // doPassword falls back to the username.
                if (registerMode) {
                    Spacer(Modifier.height(12.dp))
                    AuthField(nickname, { nickname = it }, "昵称（可留空）", password = false)
                }
                Spacer(Modifier.height(22.dp))
                // The label and the action both follow registerMode, so what the button says
                // always matches what it does.
                PrimaryButton(if (registerMode) "注册并登录" else "登录", busy) {
                    doPassword(vm, username, password, registerMode, nickname, onBack)
                }
            }

            // ── 微信（作为其他方式）──
            if (cfg.wechatEnabled) {
                // The whole block appears only when the loaded config enables WeChat.
                Spacer(Modifier.height(28.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(Modifier.weight(1f), color = line)
                    Text("其他方式登录", Modifier.padding(horizontal = 12.dp), color = inkSoft, fontSize = 11.sp)
                    HorizontalDivider(Modifier.weight(1f), color = line)
                }
                Spacer(Modifier.height(18.dp))
                // The row is made clickable by hand rather than being a Button. It uses
                // clickable(enabled = !busy) so it locks together with the other submit controls.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(WeChatGreen)
                        .clickable(enabled = !busy) { doWeChat(vm, ctx, cfg, onBack) }
                        .padding(vertical = 13.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) { Text("微信", color = Color.White, fontSize = 15.sp); Spacer(Modifier.width(6.dp)); Text("一键登录", color = Color.White, fontSize = 15.sp) }
            }

            Spacer(Modifier.height(22.dp))
            Text(
                "账号与站点 www.reader-site.example/novel 通用\n不登录也可以离线阅读内置书库",
                color = inkSoft, fontSize = 11.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Checks run in order and the first failure wins. For example, "ab" with any password only gets
 * the username message, and no request is sent.
 */
private fun doPassword(vm: AppViewModel, username: String, password: String, register: Boolean, nickname: String, onBack: () -> Unit) {
    when {
        // The length is measured after trimming, so "  ab  " counts as 2 and is rejected.
        username.trim().length < 3 -> vm.toast("用户名至少 3 位")
        password.length < 6 -> vm.toast("密码至少 6 位")
        // An empty or whitespace-only nickname is replaced by the username before registering.
        register -> vm.register(username, password, nickname.ifBlank { username }) { onBack() }
        else -> vm.login(username, password) { onBack() }
    }
}

/**
 * Forwards the phone and code unchanged and closes the screen through the view model's callback.
 */
private fun doPhone(vm: AppViewModel, phone: String, code: String, onBack: () -> Unit) {
    vm.phoneLogin(phone, code) { onBack() }
}

/**
 * A blank app id stops here with a toast, before the WeChat SDK is called.
 */
private fun doWeChat(vm: AppViewModel, ctx: Context, cfg: AuthConfig, onBack: () -> Unit) {
    if (cfg.wechatAppId.isBlank()) { vm.toast("微信登录尚未在服务端配置"); return }
    // The result's success value is the code sent to the view model. On failure the error's
    // message is shown, or a fixed fallback text when that message is null.
    WeChatAuth.login(ctx, cfg.wechatAppId) { r ->
        r.onSuccess { code -> vm.wechatLogin(code) { onBack() } }
            .onFailure { vm.toast(it.message ?: "微信登录失败") }
    }
}

@Composable
private fun PrimaryButton(text: String, busy: Boolean, onClick: () -> Unit) {
    // Disabled while busy, so taps cannot queue duplicate requests during one in flight.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !busy,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = brand),
    ) {
        // While busy, a small white spinner replaces the label inside the same 48dp button, so the
        // layout does not jump.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontSize = 15.sp)
    }
}

@Composable
private fun ModeTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected tab gets the brand fill and white text. An unselected one is transparent with
    // soft ink, so the pill behind it shows through.
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) brand else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
    ) { Text(text, color = if (selected) Color.White else inkSoft, fontSize = 13.sp) }
}

/**
 * The keyboardType default reads the earlier password parameter, so password fields get a password
 * keyboard unless the caller overrides it.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    // Every field is single-line and uses ImeAction.Next. The Next key is the only keyboard
    // action; nothing here binds Done to submit.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 13.sp) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

/** The app's text field look, shared with the library's search field. */
@Composable
internal fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = brand.copy(alpha = 0.45f),
    unfocusedBorderColor = line,
    focusedContainerColor = cardWhite,
    unfocusedContainerColor = cardWhite,
    cursorColor = brand,
)

/**
 * Used only as the background of the WeChat login row.
 */
private val WeChatGreen = Color(0xFF07C160)
