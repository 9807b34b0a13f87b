/*
 * Holds the app-wide state for the catalogue, the reading session, favourites and history, login
 * and text-to-speech. Each piece is exposed as a read-only StateFlow backed by a private mutable
 * one. Public methods launch work in viewModelScope, write results to Prefs, then re-read Prefs
 * into the flows, so the stored values and the UI stay equal. Opening a chapter fetches the whole
 * book once, caches it in currentContent and builds a ReaderSession whose paragraphs the TTS
 * controller plays; chapter turns reuse that cache. Changes a signed-in user makes go through a
 * debounced cloud push, and UI messages leave through a buffered shared flow.
 */
package com.drarilix.chuantu

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.drarilix.chuantu.data.Api
import com.drarilix.chuantu.data.AuthConfig
import com.drarilix.chuantu.data.Book
import com.drarilix.chuantu.data.BookContent
import com.drarilix.chuantu.data.BookRepository
import com.drarilix.chuantu.data.HistoryEntry
import com.drarilix.chuantu.data.Library
import com.drarilix.chuantu.data.Prefs
import com.drarilix.chuantu.data.SyncManager
import com.drarilix.chuantu.data.UserInfo
import com.drarilix.chuantu.tts.TtsController
import com.drarilix.chuantu.tts.TtsManager
import com.drarilix.chuantu.tts.TtsService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 全局 ViewModel：书城目录、阅读会话、收藏、进度、登录态、TTS 控制。
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be ChuantuApp; any other Application class throws
     * ClassCastException when this view model is built.
     */
    private val container = (app as ChuantuApp).container
    val prefs: Prefs = container.prefs
    private val repo: BookRepository = container.repo
    private val api: Api = container.api
    private val sync: SyncManager = container.sync

    val tts: TtsController = TtsManager.ensure(app)

    // ── 书城 ──
    private val _library = MutableStateFlow(Library())
    val library: StateFlow<Library> = _library.asStateFlow()
    private val _loadingLibrary = MutableStateFlow(false)
    val loadingLibrary: StateFlow<Boolean> = _loadingLibrary.asStateFlow()

    // ── 用户 / 收藏 / 历史 ──
    private val _user = MutableStateFlow(prefs.user)
    val user: StateFlow<UserInfo?> = _user.asStateFlow()
    private val _favs = MutableStateFlow(prefs.favIds())
    val favs: StateFlow<Set<String>> = _favs.asStateFlow()
    private val _history = MutableStateFlow(prefs.history())
    val history: StateFlow<List<HistoryEntry>> = _history.asStateFlow()

    // ── 阅读会话 ──
    private val _session = MutableStateFlow<ReaderSession?>(null)
    val session: StateFlow<ReaderSession?> = _session.asStateFlow()
    private val _readerLoading = MutableStateFlow(false)
    val readerLoading: StateFlow<Boolean> = _readerLoading.asStateFlow()

    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    private val _authConfig = MutableStateFlow(AuthConfig())
    val authConfig: StateFlow<AuthConfig> = _authConfig.asStateFlow()
    private val _authConfigLoaded = MutableStateFlow(false)
    val authConfigLoaded: StateFlow<Boolean> = _authConfigLoaded.asStateFlow()

    private val _sendingCode = MutableStateFlow(false)
    val sendingCode: StateFlow<Boolean> = _sendingCode.asStateFlow()
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    // ── 全局消息（Toast） ──
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With extraBufferCapacity 8, tryEmit in toast can queue up to 8 messages for slow collectors
     * without suspending; with no collector subscribed, emitted messages are lost.
     */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    // ── 阅读显示设置（实时） ──
    var fontSize by mutableFloatStateOf(prefs.fontSize); private set
    var lineHeight by mutableFloatStateOf(prefs.lineHeight); private set
    var themeName by mutableStateOf(prefs.themeName); private set
    var ttsRate by mutableFloatStateOf(prefs.ttsRate); private set

    // 云端同步去抖
    private var pushJob: Job? = null
    // 当前会话对应的整本内容（用于跨章节切换）
    private var currentContent: BookContent? = null

    /**
     * The library starts loading as soon as the view model is built. The finished-chapter callback
     * turns to the next chapter with autoTts on, so listening continues across chapters; at the
     * last chapter turnChapter pauses instead. The rate is copied from prefs so the controller
     * matches the stored slider value.
     */
    init {
        refreshLibrary()
        // 章节听完自动续播
        tts.onChapterFinished = {
            viewModelScope.launch { turnChapter(next = true, autoTts = true) }
        }
        tts.rate = prefs.ttsRate
    }

    // ══════════════ 书城 ══════════════

    fun refreshLibrary(force: Boolean = false) {
        viewModelScope.launch {
            _loadingLibrary.value = true
            try {
                _library.value = repo.library(force)
            } catch (e: Throwable) {
                toast("书城加载失败：${e.message}")
            }
            // The flag is reset after the try/catch, so it clears on failure as well as on
            // success.
            _loadingLibrary.value = false
        }
    }

    /**
     * Searches only the library already loaded, so it returns null before the first load finishes
     * or for an unknown id.
     */
    fun bookById(id: String): Book? = _library.value.books.firstOrNull { it.id == id }

    suspend fun detailOf(id: String): BookContent = repo.detail(id)

    // ══════════════ 收藏 / 历史 ══════════════

    fun toggleFav(id: String) {
        // prefs.toggleFav returns the new state. The flow is reloaded from prefs.favIds() instead
        // of being edited locally, so it always equals what was stored.
        val nowFav = prefs.toggleFav(id)
        _favs.value = prefs.favIds()
        toast(if (nowFav) "已加入书架" else "已移出书架")
        pushCloudSoon()
    }

    fun recordProgress(entry: HistoryEntry) {
        prefs.recordProgress(entry)
        _history.value = prefs.history()
        pushCloudSoon()
    }

    fun saveScroll(bookId: String, no: Int, para: Int) = prefs.saveScroll(bookId, no, para)
    fun scrollOf(bookId: String, no: Int): Int = prefs.scrollOf(bookId, no)

    // ══════════════ 阅读会话 ══════════════

    fun openChapter(bookId: String, no: Int, autoTts: Boolean = false, startPara: Int = 0) {
        viewModelScope.launch {
            _readerLoading.value = true
            try {
                // The cached content is reused only for the same book. Example: open book A
                // chapter 3, then A chapter 5, and no fetch happens; then open B chapter 1, and B
                // is fetched and replaces A in the cache.
                val content = currentContent?.takeIf { it.id == bookId } ?: repo.detail(bookId)
                currentContent = content
                loadChapter(content, no, autoTts, startPara)
            } catch (e: Throwable) {
                toast(e.message ?: "章节加载失败")
            }
            // Runs whether or not loading failed, including when loadChapter returned early
            // without building a session.
            _readerLoading.value = false
        }
    }

    private fun loadChapter(content: BookContent, no: Int, autoTts: Boolean, startPara: Int) {
        // A chapter number that is not found falls back to the first chapter; a book with no
        // chapters returns here, leaving the old session and recording no progress.
        val ch = content.chapter(no) ?: content.chapters.firstOrNull() ?: return
        _session.value = ReaderSession(
            bookId = content.id,
            bookTitle = content.title,
            author = content.author,
            chapterNo = ch.no,
            chapterTitle = ch.title,
            paragraphs = content.paragraphsOf(ch.no),
            chapters = content.chapters,
            hasPrev = content.prevNo(ch.no) != null,
            hasNext = content.nextNo(ch.no) != null,
        )
        // Progress is recorded on every chapter load, including turns and auto-continue, stamped
        // with the current time; the cloud push at the end covers it.
        prefs.recordProgress(
            HistoryEntry(content.id, content.title, ch.no, ch.title, System.currentTimeMillis())
        )
        _history.value = prefs.history()
        // With autoTts, restart = true always reloads the controller from startPara, even for the
        // chapter already loaded. The chapter key is "bookId:chapterNo", the same format playTts
        // uses. Example: if "b1:4" is playing and "b1:5" opens without autoTts, playback stops.
        if (autoTts) playTts(startPara, restart = true) else {
            // 若 TTS 在播但不是这一章，停掉（避免串章）
            if (tts.state.value.playing && tts.state.value.chapterKey != "${content.id}:${ch.no}") {
                tts.stop(); TtsService.stopService(getApplication())
            }
        }
        // 阅读热度上报（静默）
        viewModelScope.launch { api.hit(content.id, ch.no) }
        pushCloudSoon()
    }

    /**
     * Works only from the cached content and the current session, without network access; if
     * either is missing, nothing happens.
     */
    fun turnChapter(next: Boolean, autoTts: Boolean = false) {
        val s = _session.value ?: return
        val content = currentContent ?: return
        val targetNo = if (next) content.nextNo(s.chapterNo) else content.prevNo(s.chapterNo)
        if (targetNo == null) {
            toast(if (next) "已经是最后一章了" else "已经是第一章了")
            // 已到末章：暂停朗读并停止前台服务
            if (next) { tts.pause(); TtsService.stopService(getApplication()) }
            return
        }
        loadChapter(content, targetNo, autoTts, startPara = 0)
    }

    // ══════════════ TTS 控制 ══════════════

    fun playTts(fromPara: Int = 0, restart: Boolean = false) {
        val s = _session.value ?: return
        val sameChapter = tts.state.value.chapterKey == "${s.bookId}:${s.chapterNo}"
        if (sameChapter && !restart) {
            // 已在该章：从当前段续播
            if (!tts.state.value.playing) tts.play()
        } else {
            tts.load(
                chapterKey = "${s.bookId}:${s.chapterNo}",
                paragraphs = s.paragraphs,
                startPara = fromPara,
                bookTitle = s.bookTitle,
                chapterTitle = s.chapterTitle,
                autoPlay = true,
            )
        }
        TtsService.start(getApplication(), s.bookTitle, s.chapterTitle)
    }

    fun toggleTts() {
        val st = tts.state.value
        // An empty chapter key means nothing has been loaded yet, so the sameChapter check in
        // playTts fails and the session's chapter loads from the controller's current paragraph.
        if (st.chapterKey.isEmpty()) {
            // 尚未加载任何章节
            playTts(st.para, restart = false)
        } else if (st.playing) {
            tts.pause()
        } else {
            // Resuming starts the foreground service again, because turnChapter stops it when it
            // pauses at the last chapter. With no session, playback resumes without the service.
            tts.play()
            _session.value?.let { ss ->
                TtsService.start(getApplication(), ss.bookTitle, ss.chapterTitle)
            }
        }
    }

    fun stopTts() {
        tts.stop()
        TtsService.stopService(getApplication())
    }

    fun nextSentence() = tts.next()
    fun prevSentence() = tts.previous()
    fun seekPara(para: Int) = tts.seekToPara(para)

    fun applyTtsRate(v: Float) {
        // Clamped to 0.5–2.5, so 3.0 becomes 2.5. Unlike the display settings, the rate is not
        // pushed to the cloud.
        ttsRate = v.coerceIn(0.5f, 2.5f)
        prefs.ttsRate = ttsRate
        tts.rate = ttsRate
    }

    // ══════════════ 阅读显示设置 ══════════════

    fun applyFontSize(v: Float) {
        // Clamped to 15–30, so 12 becomes 15. Line height below is clamped to 1.4–2.6 in the same
        // way.
        fontSize = v.coerceIn(15f, 30f)
        prefs.fontSize = fontSize
        pushCloudSoon()
    }

    fun applyLineHeight(v: Float) {
        lineHeight = v.coerceIn(1.4f, 2.6f)
        prefs.lineHeight = lineHeight
        pushCloudSoon()
    }

    fun applyTheme(t: String) {
        themeName = t
        prefs.themeName = t
        pushCloudSoon()
    }

    // ══════════════ 认证 ══════════════

    fun loadAuthConfig(force: Boolean = false) {
        // Loads once unless forced. The loaded flag is set only after api.authConfig() returns, so
        // a failed load is retried on the next call.
        if (!force && _authConfigLoaded.value) return
        viewModelScope.launch {
            _authConfig.value = api.authConfig()
            _authConfigLoaded.value = true
        }
    }

    /**
     * A missing token is stored as an empty string. The token and user are saved before pull, and
     * the flows are re-read only after pull, so the UI shows whatever pull wrote to prefs. Push
     * then runs and its result becomes lastSyncAt. Failures of either are swallowed, so sign-in
     * still completes.
     */
    private suspend fun applySession(data: JsonObject) {
        prefs.token = data.get("token")?.asString ?: ""
        val info = api.gson.fromJson(data.get("user"), UserInfo::class.java)
        prefs.user = info
        _user.value = info
        runCatching { sync.pull() }
        _favs.value = prefs.favIds()
        _history.value = prefs.history()
        // 立即把当前进度同步上云
        runCatching { sync.push() }.onSuccess { prefs.lastSyncAt = it }
    }

    fun sendCode(phone: String, scene: String = "login", onSent: (String?) -> Unit = {}) {
        // Ignores repeated taps while a request is in flight.
        if (_sendingCode.value) return
        val ph = phone.trim()
        // The trimmed number must be 11 digits starting with 1 whose second digit is 3–9; a number
        // whose second digit is 2, or one with 10 digits, is rejected before any request is sent.
        if (!Regex("^1[3-9]\\d{9}$").matches(ph)) {
            toast("请输入正确的 11 位手机号"); return
        }
        viewModelScope.launch {
            _sendingCode.value = true
            try {
                // A non-null return is a development code: it is shown in the toast and passed to
                // onSent; null means a real SMS was sent.
                val dev = api.sendSmsCode(phone = ph, scene = scene)
                toast(dev?.let { "开发模式验证码：$it" } ?: "验证码已发送，5 分钟内有效")
                onSent(dev)
            } catch (e: Exception) {
                toast(e.message ?: "验证码发送失败")
            } finally {
                _sendingCode.value = false
            }
        }
    }

    fun phoneLogin(phone: String, code: String, onSuccess: () -> Unit = {}) {
        if (_authBusy.value) return
        val ph = phone.trim()
        if (!Regex("^1[3-9]\\d{9}$").matches(ph)) {
            toast("请输入正确的 11 位手机号"); return
        }
        if (!Regex("^\\d{6}$").matches(code.trim())) {
            toast("请输入 6 位验证码"); return
        }
        viewModelScope.launch {
            _authBusy.value = true
            try {
                val data = api.phoneLogin(ph, code.trim())
                applySession(data)
                // The server's message is shown when it is non-blank; otherwise the default text
                // is used.
                toast(data.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: "登录成功")
                onSuccess()
            } catch (e: Exception) {
                toast(e.message ?: "登录失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun bindPhone(phone: String, code: String, onSuccess: () -> Unit = {}) {
        if (_authBusy.value) return
        val ph = phone.trim()
        if (!Regex("^1[3-9]\\d{9}$").matches(ph)) {
            toast("请输入正确的 11 位手机号"); return
        }
        if (!Regex("^\\d{6}$").matches(code.trim())) {
            toast("请输入 6 位验证码"); return
        }
        viewModelScope.launch {
            _authBusy.value = true
            try {
                // Unlike the login paths, binding replaces only the stored user: the token is
                // unchanged and no sync runs.
                val data = api.bindPhone(ph, code.trim())
                val info = api.gson.fromJson(data.get("user"), UserInfo::class.java)
                prefs.user = info
                _user.value = info
                toast(data.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: "手机号绑定成功")
                onSuccess()
            } catch (e: Exception) {
                toast(e.message ?: "手机号绑定失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun wechatLogin(code: String, onSuccess: () -> Unit = {}) {
        if (_authBusy.value) return
        viewModelScope.launch {
            _authBusy.value = true
            try {
                val data = api.wechatLogin(code)
                applySession(data)
                toast(data.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: "微信登录成功")
                onSuccess()
            } catch (e: Exception) {
                toast(e.message ?: "微信登录失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun login(username: String, password: String, onSuccess: () -> Unit = {}) {
        if (_authBusy.value) return
        viewModelScope.launch {
            _authBusy.value = true
            try {
                // The username and nickname are trimmed, but the password is passed exactly as
                // typed.
                val data = api.login(username.trim(), password)
                applySession(data)
                // The nickname comes from the user that applySession just stored, falling back to
                // the typed username.
                toast("欢迎回来，${_user.value?.nickname ?: username}")
                onSuccess()
            } catch (e: Exception) {
                toast(e.message ?: "登录失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun register(username: String, password: String, nickname: String, onSuccess: () -> Unit = {}) {
        if (_authBusy.value) return
        viewModelScope.launch {
            _authBusy.value = true
            try {
                val data = api.register(username.trim(), password, nickname.trim())
                applySession(data)
                toast("注册成功，已自动登录")
                onSuccess()
            } catch (e: Exception) {
                toast(e.message ?: "注册失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun logout() {
        // api.logout clears the stored token and user; the in-memory user is cleared here.
        // Favourites and history in prefs stay, and any failure of api.logout is ignored, so
        // logout always finishes locally.
        viewModelScope.launch {
            runCatching { api.logout() }
            _user.value = null
            toast("已退出登录，本机书架与进度保留")
        }
    }

    fun syncNow() {
        if (_user.value == null) {
            toast("请先登录再同步"); return
        }
        if (_syncing.value) return
        viewModelScope.launch {
            _syncing.value = true
            try {
                // syncNow returns the label shown to the user; the favourites and history are
                // re-read because the sync may have changed them in prefs.
                val label = sync.syncNow()
                _favs.value = prefs.favIds()
                _history.value = prefs.history()
                toast(label)
            } catch (e: Throwable) {
                toast(e.message ?: "同步失败")
            }
            _syncing.value = false
        }
    }

    fun updateBaseUrl(url: String) {
        // The repository cache is invalidated before the forced refresh, so the library is fetched
        // again from the new address.
        prefs.baseUrl = url
        repo.invalidate()
        refreshLibrary(force = true)
        toast("服务地址已更新")
    }

    // ══════════════ 云端同步去抖 ══════════════

    private fun pushCloudSoon() {
        // Each call cancels the pending push and starts the 2500 ms wait again. Example: three
        // changes one second apart lead to one push, 2.5 s after the last change. Nothing is
        // pushed while signed out.
        if (_user.value == null) return
        pushJob?.cancel()
        pushJob = viewModelScope.launch {
            delay(2500)
            runCatching { sync.push() }.onSuccess { prefs.lastSyncAt = it }
        }
    }

    /**
     * tryEmit never suspends; a message is dropped when the eight-slot buffer is full.
     */
    fun toast(msg: String) { _messages.tryEmit(msg) }

    override fun onCleared() {
        // Stops playback when the view model is cleared.
        tts.stop()
        super.onCleared()
    }
}
