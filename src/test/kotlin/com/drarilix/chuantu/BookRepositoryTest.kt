/*
 * Tests BookRepository, which merges the bundled asset books with the server's through a real Api
 * pointed at a TestServer. For the library, a server book replaces the bundled one with the same
 * id, and the totals are counted over the merged list. The result stays cached until force is
 * passed. For details, bundled books are read without any request, and other books come from the
 * server. A refusal or an empty chapter list ends in IOException.
 */
package com.drarilix.chuantu

import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.data.Api
import com.drarilix.chuantu.data.BookRepository
import com.drarilix.chuantu.data.Prefs
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bundled assets: b1 (featured, 8.6, 12800 words), b2 (9.1, 6400), b3 (7.8, 9100), 3 chapters each. */
@RunWith(RobolectricTestRunner::class)
class BookRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<ChuantuApp>()
    private val server = TestServer()
    private val repo: BookRepository

    init {
        val prefs = Prefs(app)
        prefs.baseUrl = server.start()
        // The repository gets its own Api over the same Prefs, so every request goes to this
        // test's server.
        repo = BookRepository(app, Api(prefs))
    }

    @After fun tearDown() = server.server.shutdown()

    @Test fun libraryMergesServerBooksOrdersThemAndCachesUntilForced() {
        server.replies["library"] = """{"ok":true,"books":[
            {"id":"b2","title":"远程面馆","score":9.5,"totalWords":100},
            {"id":"r1","title":"新书","score":9.9,"totalWords":50},
            {"id":"r2","title":"推荐","featured":true,"score":1.0}]}"""
        val lib = runBlocking { repo.library() }
        // Featured books come first, then the rest by score: b1 (featured, 8.6), r2 (featured,
        // 1.0), r1 9.9, b2 9.5 from the server, b3 7.8.
        assertEquals(listOf("b1", "r2", "r1", "b2", "b3"), lib.books.map { it.id })
        assertEquals("远程面馆", lib.books.single { it.id == "b2" }.title)
        assertEquals(5, lib.totalBooks)
        // b2's word count is replaced by the server's 100, and r2, which has no totalWords, adds
        // nothing: 12800 + 100 + 9100 + 50 = 22050.
        assertEquals(12800L + 100 + 9100 + 50, lib.totalWords)

        server.replies["library"] = """{"ok":false}"""
        // The cached object comes back unchanged, and the refusing server is not asked again.
        assertSame(lib, runBlocking { repo.library() })
        assertEquals(1, server.sent("library").size)
        // Forced, with the server refusing: the bundled books alone.
        val local = runBlocking { repo.library(force = true) }
        assertEquals(listOf("b1", "b2", "b3"), local.books.map { it.id })
        assertEquals(3, local.totalBooks)
        // With only the bundled books: 12800 + 6400 + 9100 = 28300.
        assertEquals(28300L, local.totalWords)
    }

    @Test fun detailComesFromAssetsThenTheServerAndFailsWithoutChapters() {
        // b1 is bundled, so its three chapters come from the assets and no book request is sent.
        assertEquals(3, runBlocking { repo.detail("b1") }.chapters.size)
        assertTrue(server.sent("book").isEmpty())

        server.replies["book"] =
            """{"ok":true,"book":{"id":"r1","title":"远程","chapters":[{"no":1,"title":"一"}],"content":{"1":["段落"]}}}"""
        val remote = runBlocking { repo.detail("r1") }
        assertEquals("r1", server.sent("book").single().requestUrl?.queryParameter("id"))
        assertEquals(listOf("段落"), remote.paragraphsOf(1))

        server.replies["book"] = """{"ok":true,"book":{"id":"r2","chapters":[]}}"""
        assertThrows(IOException::class.java) { runBlocking { repo.detail("r2") } }
        server.replies.remove("book")
        // With no reply set, TestServer sends its default refusal, which also ends in IOException.
        assertThrows(IOException::class.java) { runBlocking { repo.detail("r3") } }
    }
}
