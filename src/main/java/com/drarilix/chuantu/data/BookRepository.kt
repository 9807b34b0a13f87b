/*
 * Merges the book list from a bundled JSON asset with the API's list, and loads each book's
 * content from assets first with the API as fallback, all on the IO dispatcher. The merged library
 * stays in one field until a forced reload. Book contents sit in a two-entry LRU cache that
 * invalidate clears. Asset read or Gson parse failures become null or an empty Library instead of
 * throwing.
 */
package com.drarilix.chuantu.data

import android.content.Context
import android.util.LruCache
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the library and book contents. The bundled assets work offline; anything
 * absent locally is fetched through the API as a fallback.
 */
class BookRepository(private val context: Context, private val api: Api) {

    private val gson = Gson()
    private var libraryCache: Library? = null
    /**
     * Holds at most two BookContent entries, counted one per entry since sizeOf is not overridden,
     * and drops the least recently used.
     */
    private val detailCache = object : LruCache<String, BookContent>(2) {}

    suspend fun library(force: Boolean = false): Library = withContext(Dispatchers.IO) {
        // A non-forced call returns the earlier merge; a forced call rebuilds it and replaces the
        // field.
        if (!force) libraryCache?.let { return@withContext it }
        val local = loadLocalLibrary()
        // Merge the remote books into the bundled ones.
        val remote = runCatching { api.library().books }.getOrDefault(emptyList())
        // A remote book with a local id overwrites the value but keeps its slot: local [a, b] and
        // remote [b, c] give a, b (remote), c before sorting.
        val byId = LinkedHashMap<String, Book>()
        local.books.forEach { byId[it.id] = it }
        remote.forEach { byId[it.id] = it }   // remote wins for same ids
        val books = byId.values.toList()
        // Totals are recomputed from the merged list. Books are ordered featured first, then by
        // descending score.
        val merged = Library(
            siteName = local.siteName,
            slogan = local.slogan,
            totalBooks = books.size,
            totalWords = books.sumOf { it.totalWords },
            books = books.sortedWith(compareByDescending<Book> { it.featured }.thenByDescending { it.score }),
        )
        libraryCache = merged
        merged
    }

    suspend fun detail(id: String): BookContent = withContext(Dispatchers.IO) {
        detailCache.get(id)?.let { return@withContext it }
        val local = readAsset("books/$id.json")?.let {
            runCatching { gson.fromJson(it, BookContent::class.java) }.getOrNull()
        }
        // Local content is used only if it parsed and has chapters. Otherwise the remote book must
        // have chapters or an IOException is thrown, and nothing is cached.
        val content = when {
            local != null && local.chapters.isNotEmpty() -> local
            else -> api.remoteBook(id)?.takeIf { it.chapters.isNotEmpty() }
                ?: throw IOException("无法加载这本书的内容")
        }
        detailCache.put(id, content)
        content
    }

    /**
     * Null clears every cached book; an id removes just that one. The library field is untouched,
     * so library needs force = true to rebuild.
     */
    fun invalidate(id: String? = null) {
        if (id == null) detailCache.evictAll() else detailCache.remove(id)
    }

    private fun loadLocalLibrary(): Library {
        // A missing asset, unparseable JSON or an empty book list all fall back to a default
        // Library with no books.
        val raw = readAsset("library.json") ?: return Library()
        return runCatching { gson.fromJson(raw, Library::class.java) }.getOrNull()
            ?.takeIf { it.books.isNotEmpty() } ?: Library()
    }

    /**
     * Any exception, including a missing asset, becomes null.
     */
    private fun readAsset(path: String): String? = runCatching {
        context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()
}
