/*
 * Syncs with the cloud by pulling the account's data, merging it into Prefs and then uploading the
 * merged local state. pull reads favourites and history from api.me() and passes them to
 * applyCloud. payload builds the upload JSON from Prefs, and push sends it through api.save.
 * syncNow runs pull before push so the upload carries the merged data, then records the sync time.
 */
package com.drarilix.chuantu.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 云端同步：拉取云端数据合并进本地，再上报本地数据。
 */
class SyncManager(private val prefs: Prefs, private val api: Api) {

    // ---- 组装上报载荷 ----
    fun payload(): JsonObject {
        val obj = JsonObject()
        // favs: {bookId:1}
        val favs = JsonObject()
        // Each favourite becomes a property with value 1, matching what pull accepts as a
        // favourite.
        for (id in prefs.favIds()) favs.addProperty(id, 1)
        obj.add("favs", favs)
        // readSet is always sent empty and scrollMode is always the constant "scroll".
        obj.add("readSet", JsonObject())
        // history
        val hist = JsonArray()
        for (h in prefs.history()) {
            val o = JsonObject()
            o.addProperty("id", h.id); o.addProperty("title", h.title)
            o.addProperty("no", h.no); o.addProperty("chapterTitle", h.chapterTitle)
            o.addProperty("t", h.t); hist.add(o)
        }
        obj.add("history", hist)
        // lastBook
        val lb = JsonObject()
        lb.addProperty("id", prefs.lastBookId); lb.addProperty("no", prefs.lastChapter)
        obj.add("lastBook", lb)
        // prefs
        val p = JsonObject()
        p.addProperty("font", prefs.fontSize)
        p.addProperty("line", prefs.lineHeight)
        p.addProperty("theme", prefs.themeName)
        p.addProperty("scrollMode", "scroll")
        p.addProperty("speed", prefs.ttsRate)
        obj.add("prefs", p)
        obj.addProperty("t", System.currentTimeMillis())
        return obj
    }

    /** 拉取云端数据并合并进本地 */
    @Throws(ApiException::class)
    suspend fun pull(): Int {
        val resp = api.me()
        // A response without a data object changes nothing and reports 0 records.
        val data = resp.get("data") as? JsonObject ?: return 0
        // Only favourites whose value reads as the integer 1 are kept; null values and values that
        // fail to convert count as 0 and are skipped.
        val favs = HashSet<String>()
        (data.get("favs") as? JsonObject)?.let { o ->
            for ((k, v) in o.entrySet()) if (!v.isJsonNull && runCatching { v.asInt }.getOrDefault(0) == 1) favs.add(k)
        }
        val hist = ArrayList<HistoryEntry>()
        (data.get("history") as? JsonArray)?.forEach { es ->
            try {
                // A non-object element, or a field present but not convertible, throws and drops
                // just that entry; missing fields fall back to empty strings or 0.
                val o = es.asJsonObject
                hist.add(HistoryEntry(
                    o.get("id")?.asString ?: "", o.get("title")?.asString ?: "",
                    o.get("no")?.asInt ?: 0, o.get("chapterTitle")?.asString ?: "",
                    o.get("t")?.asLong ?: 0))
            } catch (_: Throwable) { }
        }
        // Entries with an empty id are dropped before merging.
        prefs.applyCloud(favs, hist.filter { it.id.isNotEmpty() })
        // The count is taken before that filter, so it includes entries merged away or dropped for
        // an empty id.
        return hist.size
    }

    @Throws(ApiException::class)
    suspend fun push(): Long = api.save(payload())

    /** 拉→并→推 */
    @Throws(ApiException::class)
    suspend fun syncNow(): String {
        val n = pull()
        val ts = push()
        // Uses the timestamp returned by save when it is positive, otherwise the device clock.
        prefs.lastSyncAt = if (ts > 0) ts else System.currentTimeMillis()
        return "同步完成（云端 ${n} 条记录）"
    }

    // ---- 仅重置最近同步时间 ----
    fun clearCloudCache() { prefs.lastSyncAt = 0 }
}
