package com.velvarex.tv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/**
 * Streams the pages of one search, emitting the accumulated list after the first
 * page and after each batch of up to four pages fetched in parallel.
 */
internal fun StalkerApi.searchPagesFlow(
    term: String, type: String, categoryId: String?, maxItems: Int, maxPages: Int
): Flow<List<JSONObject>> = flow {
    val (firstItems, firstTotal) = fetchSearchPage(term, type, categoryId, 1)
    if (firstItems.isEmpty()) return@flow
    var result = firstItems
    emit(result)
    val pageSize = firstItems.size.coerceAtLeast(1)
    // Without total_items, maxItems alone bounds the pages. For example, total 45, maxItems 100
    // and page size 20 give 3 pages.
    val cappedTotal = min(maxItems, firstTotal ?: maxItems)
    // Round up so a trailing partial page is still fetched.
    val maxByTotal = (cappedTotal + pageSize - 1) / pageSize
    val totalPages = minOf(maxPages, maxByTotal)
    // Fetches pages 2 to 5, then 6 to 9, and so on. With only one page in total the loop never
    // runs.
    for (batchStart in 2..totalPages step 4) {
        val pages = coroutineScope {
            (batchStart..minOf(batchStart + 3, totalPages)).map { p ->
                async { fetchSearchPage(term, type, categoryId, p).first }
            }.awaitAll()
        }
        // Any empty page in the batch ends the scan after this emission.
        var endByEmptiness = false
        for (batch in pages) {
            if (batch.isEmpty()) endByEmptiness = true else result = result + batch
        }
        emit(result)
        // Whole pages are appended, so the result can pass maxItems.
        if (endByEmptiness || result.size >= maxItems) return@flow
    }
}

/**
 * Fetches one page of a search. Pages are cached per search key (type, category
 * and term); a different key clears the cache.
 */
internal suspend fun StalkerApi.fetchSearchPage(
    term: String, type: String, categoryId: String?, page: Int
): Pair<List<JSONObject>, Int?> {
    val key = "$type|${categoryId ?: "*"}|$term"
    searchCacheLock.withLock {
        if (searchCacheKey != key) {
            searchCacheKey = key
            searchCache.clear()
            searchCacheTotal = null
        }
        searchCache[page]?.let { return it to searchCacheTotal }
    }
    val resp = get(mapOf(
        "type" to type, "action" to "get_ordered_list",
        "category" to (categoryId ?: "*"), "search" to term, "sortby" to "name", "p" to page.toString()
    ))
    // The response is either an object holding a data array or a bare array.
    val data = (resp as? JSONObject)?.optJSONArray("data") ?: (resp as? JSONArray)
    val items = data?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }.orEmpty()
    val total = (resp as? JSONObject)?.optString("total_items")?.toIntOrNull()
    searchCacheLock.withLock {
        // Another search may have reset the cache during the request, and storing this page then
        // would mix it into that other search's key.
        if (searchCacheKey == key) {
            searchCache[page] = items
            if (total != null) searchCacheTotal = total
        }
    }
    return items to total
}
