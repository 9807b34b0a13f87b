/*
 * Exercises SyncManager against a local TestServer with a real Prefs, checking three things: how
 * pull filters server data and merges it into local state, what payload serialises, and the
 * pull-then-push order of syncNow. Every test gets a fresh server and a Prefs pointed at it with
 * token "tk". The SyncManager and its Api share that one Prefs, so they see the same address and
 * token.
 */
package com.drarilix.chuantu

import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.Api
import com.drarilix.chuantu.data.ApiException
import com.drarilix.chuantu.data.HistoryEntry
import com.drarilix.chuantu.data.Prefs
import com.drarilix.chuantu.data.SyncManager
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val server = TestServer()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext<ChuantuApp>())
    private val sync = SyncManager(prefs, Api(prefs))

    /**
     * JUnit builds a new instance per test, so each test starts its own server and sets the
     * address before any call is made.
     */
    init {
        prefs.baseUrl = server.start()
        prefs.token = "tk"
    }

    @After fun tearDown() = server.server.shutdown()

    @Test fun pullKeepsFavsValuedOneAndWellFormedHistoryThenMerges() {
        // Worked filter: of the favs only "a" (value 1) survives; 0, 2, null and "x" are dropped.
        // Of the history entries, b1 is kept whole and b3 is kept with defaults for its missing
        // fields. The entry with an empty id, the bare string and b2 with a non-numeric "no" are
        // all dropped.
        server.replies["me"] = """{"ok":true,"data":{
            "favs":{"a":1,"b":0,"c":2,"d":null,"e":"x"},
            "history":[{"id":"b1","title":"雾","no":2,"chapterTitle":"二","t":50},{"id":"","no":1,"t":99},
                       "bad",{"id":"b2","no":"abc","t":60},{"id":"b3","t":7}]}}"""
        // A local fav made before the pull shows the result is a merge: {a, z}, not just the
        // server's {a}.
        prefs.toggleFav("z")
        runBlocking { sync.pull() }
        // The stored token travels in the X-Token header.
        assertEquals("tk", server.sent("me").single().getHeader("X-Token"))
        assertEquals(setOf("a", "z"), prefs.favIds())
        assertEquals(listOf(HistoryEntry("b1", "雾", 2, "二", 50), HistoryEntry("b3", t = 7)), prefs.history())
        // b1 is both the first entry and the newest (t 50 against 7).
        assertEquals("b1", prefs.lastBookId)
    }

    @Test fun payloadCarriesFavsHistoryLastBookAndPrefs() {
        prefs.toggleFav("b2")
        prefs.recordProgress(HistoryEntry("b1", "雾港", 3, "第三章", 42))
        prefs.fontSize = 22f
        prefs.lineHeight = 2f
        prefs.themeName = "night"
        prefs.ttsRate = 1.5f
        val before = System.currentTimeMillis()
        val p = sync.payload()
        // "t" is the send time, so it is only checked for not being earlier than the start of the
        // test, then removed so the rest can be compared exactly.
        assertTrue(p.remove("t").asLong >= before)
        // Never-set values still appear: readSet is empty and scrollMode has its default "scroll".
        // The fav value is written as 1.
        val expected = """{"favs":{"b2":1},"readSet":{},
            "history":[{"id":"b1","title":"雾港","no":3,"chapterTitle":"第三章","t":42}],
            "lastBook":{"id":"b1","no":3},
            "prefs":{"font":22,"line":2,"theme":"night","scrollMode":"scroll","speed":1.5}}"""
        assertEquals(JsonParser.parseString(expected), p)
    }

    @Test fun syncNowPullsThenPushesTheMergeAndStoresTheSyncTime() {
        server.replies["me"] = """{"ok":true,"data":{"favs":{"c":1},"history":[]}}"""
        server.replies["save"] = """{"ok":true,"updatedAt":12345}"""
        prefs.toggleFav("a")
        runBlocking { sync.syncNow() }
        // The action query parameter of each request shows pull ran strictly before push.
        assertEquals(listOf("me", "save"), server.requests.map { it.requestUrl?.queryParameter("action") })
        // The pushed merge arrives as JSON in the form field "data", holding the local "a" and the
        // pulled "c".
        val data = JsonParser.parseString(server.sent("save").single().form()["data"]).asJsonObject
        assertEquals(setOf("a", "c"), data["favs"].asJsonObject.keySet())
        assertEquals(12345L, prefs.lastSyncAt)

        // With updatedAt 0, the sync time falls back to the local clock, bounded by the times
        // taken around the call.
        server.replies["save"] = """{"ok":true,"updatedAt":0}"""
        val before = System.currentTimeMillis()
        runBlocking { sync.syncNow() }
        assertTrue(prefs.lastSyncAt in before..System.currentTimeMillis())

        // A failed pull stops the sync before anything is pushed.
        server.replies.remove("me")
        assertThrows(ApiException::class.java) { runBlocking { sync.syncNow() } }
        // Still two saves from the earlier syncs: the third call threw before pushing.
        assertEquals(2, server.sent("save").size)
    }
}
