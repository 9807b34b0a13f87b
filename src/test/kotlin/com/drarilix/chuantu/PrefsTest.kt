/*
 * Tests Prefs on the Robolectric application context. Reading history is kept newest first, one
 * entry per bookId:chapter key, and capped at 30. Favourites toggle on and off. A cloud merge
 * joins the favourites and keeps the newer entry for each key. lastBookId and lastChapter follow
 * the newest history entry.
 */
package com.drarilix.chuantu

import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.HistoryEntry
import com.drarilix.chuantu.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = Prefs(ApplicationProvider.getApplicationContext<ChuantuApp>())

    @Test fun recordProgressKeepsOneEntryPerKeyNewestFirstCappedAt30() {
        // 31 keys are added with t from 1 to 31. b20:1 is then moved to the front, and b20:2 adds
        // a 32nd key, so the two oldest, b1:1 and b2:1, are dropped.
        for (i in 1..31) prefs.recordProgress(HistoryEntry("b$i", no = 1, t = i.toLong()))
        prefs.recordProgress(HistoryEntry("b20", no = 1, t = 100))
        prefs.recordProgress(HistoryEntry("b20", no = 2, t = 101))
        val keys = prefs.history().map { it.key }
        assertEquals(30, keys.size)
        assertEquals(listOf("b20:2", "b20:1", "b31:1", "b30:1"), keys.take(4))
        assertEquals(1, keys.count { it == "b20:1" })
        assertFalse("b1:1" in keys || "b2:1" in keys) // the oldest fell off
        assertEquals("b20", prefs.lastBookId)
        assertEquals(2, prefs.lastChapter)
    }

    @Test fun toggleFavAddsThenRemoves() {
        prefs.toggleFav("b2")
        // toggleFav returns true when it adds the id and false when it removes it.
        assertTrue(prefs.toggleFav("b1"))
        assertEquals(setOf("b1", "b2"), prefs.favIds())
        assertFalse(prefs.toggleFav("b1"))
        assertEquals(setOf("b2"), prefs.favIds())
    }

    @Test fun applyCloudUnionsFavsAndKeepsTheNewerEntryPerKey() {
        prefs.toggleFav("a")
        prefs.recordProgress(HistoryEntry("y", "本地", 3, t = 1))
        prefs.recordProgress(HistoryEntry("x", "本地", 1, t = 5))
        prefs.applyCloud(
            setOf("b"),
            listOf(HistoryEntry("y", "云端", 3, t = 9), HistoryEntry("z", "云端", 2, t = 3), HistoryEntry("x", "云端", 1, t = 2)),
        )
        // Favourites are joined, not replaced: the local "a" stays beside the cloud's "b".
        assertEquals(setOf("a", "b"), prefs.favIds())
        assertEquals(
            listOf("y:3 云端", "x:1 本地", "z:2 云端"),
            prefs.history().map { "${it.key} ${it.title}" },
        )
        assertEquals("y", prefs.lastBookId)
        assertEquals(3, prefs.lastChapter)
    }
}
