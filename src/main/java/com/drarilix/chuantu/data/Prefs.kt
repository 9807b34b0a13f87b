/*
 * Stores the app's settings, login state, favourites, reading history and reader preferences in
 * one private SharedPreferences file, with Gson turning objects and lists to JSON strings. Each
 * property reads straight from the file on every access, so values are never cached here. Reading
 * progress flows through recordProgress into a history list kept newest first and capped at 30,
 * and it also mirrors into lastBookId and lastChapter. applyCloud is the only path that merges
 * remote favourites and history into this local state.
 */
package com.drarilix.chuantu.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Prefs(context: Context) {

    companion object {
        const val DEFAULT_BASE = "https://www.novel-reader.example/novel"
    }

    /**
     * Every write uses apply(), so a later read through the same file sees the new value at once
     * even before it reaches disk.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("chuantu_native", Context.MODE_PRIVATE)
    private val gson = Gson()

    // ---- 基础地址 / 登录态 ----
    var baseUrl: String
        get() = sp.getString("baseUrl", DEFAULT_BASE).let { if (it.isNullOrBlank()) DEFAULT_BASE else it }
        set(value) { sp.edit().putString("baseUrl", value.trim().trimEnd('/')).apply() }

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(value) { sp.edit().putString("token", value).apply() }

    var user: UserInfo?
        get() = sp.getString("user", null)?.let {
            // Stored JSON that does not parse yields null instead of throwing, which also makes
            // loggedIn false.
            runCatching { gson.fromJson(it, UserInfo::class.java) }.getOrNull()
        }
        set(value) { sp.edit().putString("user", value?.let { gson.toJson(it) }).apply() }

    val loggedIn: Boolean get() = token.isNotEmpty() && user != null

    // ---- 最近同步时间 ----
    var lastSyncAt: Long
        get() = sp.getLong("lastSyncAt", 0L)
        set(value) { sp.edit().putLong("lastSyncAt", value).apply() }

    // ---- 收藏 ----
    fun favIds(): Set<String> = sp.getStringSet("favs", emptySet())?.toSet() ?: emptySet()
    fun isFav(id: String) = id in favIds()
    /**
     * Returns true when the id was added and false when it was removed; favIds already returns a
     * copy, so editing it here leaves the stored set untouched until it is written back.
     */
    fun toggleFav(id: String): Boolean {
        val set = favIds().toMutableSet()
        val added = if (id in set) { set.remove(id); false } else { set.add(id); true }
        sp.edit().putStringSet("favs", set).apply(); return added
    }

    // ---- 阅读记录 ----
    fun history(): List<HistoryEntry> {
        // A missing key and malformed JSON both give an empty list.
        val s = sp.getString("history", null) ?: return emptyList()
        val type = object : TypeToken<List<HistoryEntry>>() {}.type
        return runCatching { gson.fromJson<List<HistoryEntry>>(s, type) }.getOrNull() ?: emptyList()
    }
    /**
     * Keeps only the first 30 entries, which are the newest because recordProgress and applyCloud
     * put the newest entries first.
     */
    fun saveHistory(list: List<HistoryEntry>) =
        sp.edit().putString("history", gson.toJson(list.take(30))).apply()

    fun recordProgress(entry: HistoryEntry) {
        // Dropping the entry with the same key before inserting at index 0 keeps one entry per
        // key; with 30 stored and a new key, 31 entries shrink back to 30 by losing the last one.
        val list = history().filter { it.key != entry.key }.toMutableList()
        list.add(0, entry); saveHistory(list)
        sp.edit().putString("lastBookId", entry.id).putInt("lastChapter", entry.no).apply()
    }
    var lastBookId: String
        get() = sp.getString("lastBookId", "") ?: ""
        set(value) { sp.edit().putString("lastBookId", value).apply() }
    /**
     * Defaults to 1 when nothing has been recorded.
     */
    var lastChapter: Int
        get() = sp.getInt("lastChapter", 1)
        set(value) { sp.edit().putInt("lastChapter", value).apply() }
    fun lastReadOf(bookId: String): HistoryEntry? = history().firstOrNull { it.id == bookId }

    // ---- 阅读偏好 ----
    fun scrollOf(bookId: String, no: Int) = sp.getInt("para_${bookId}_$no", 0)
    /**
     * The key combines book and chapter, so each chapter keeps its own paragraph position, and
     * scrollOf returns 0 for chapters never saved.
     */
    fun saveScroll(bookId: String, no: Int, para: Int) =
        sp.edit().putInt("para_${bookId}_$no", para).apply()

    var fontSize: Float get() = sp.getFloat("fontSize", 19f); set(v) { sp.edit().putFloat("fontSize", v).apply() }
    var lineHeight: Float get() = sp.getFloat("lineHeight", 1.9f); set(v) { sp.edit().putFloat("lineHeight", v).apply() }
    var themeName: String get() = sp.getString("theme", "paper") ?: "paper"; set(v) { sp.edit().putString("theme", v).apply() }
    var ttsRate: Float get() = sp.getFloat("ttsRate", 1.0f); set(v) { sp.edit().putFloat("ttsRate", v).apply() }

    /** 把云端拉回的数据合并进本地（并集） */
    fun applyCloud(favs: Set<String>, remoteHistory: List<HistoryEntry>) {
        // 收藏：并集
        val merged = favIds() + favs
        // The union only ever adds ids, so an id removed on one side comes back if the other side
        // still has it.
        sp.edit().putStringSet("favs", merged).apply()
        // 阅读记录：按 key 并集，保留时间较新的
        val local = history()
        val byKey = LinkedHashMap<String, HistoryEntry>()
        // The sort is stable, so when a local and a remote entry share a key and a t value, the
        // local one is met first and kept.
        for (e in (local + remoteHistory).sortedByDescending { it.t }) {
            if (!byKey.containsKey(e.key)) byKey[e.key] = e
        }
        val out = byKey.values.toMutableList()
        saveHistory(out)
        // The newest merged entry becomes the last book and chapter; an empty result leaves both
        // unchanged.
        if (out.isNotEmpty()) {
            lastBookId = out.first().id; lastChapter = out.first().no
        }
    }
}
