/*
 * Pages the ordered-list request, sorted by name, for one type and category ("*" when none). It
 * emits the growing list after every page and stops at maxItems, 40 pages, an empty page or the
 * reported total.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

// Pages `get_ordered_list` until enough items are collected, emitting after each page.
internal suspend fun StalkerApi.orderedListFlow(
    collector: FlowCollector<List<JSONObject>>,
    categoryId: String?,
    maxItems: Int,
    type: String,
) {
    val cat = categoryId ?: "*"
    val out = mutableListOf<JSONObject>()
    var pg = 1
    // The size check runs before each fetch, so the last page can push the list past maxItems, and
    // it is not trimmed.
    while (out.size < maxItems && pg <= 40) {
        val resp = get(
            mapOf(
                "type" to type, "action" to "get_ordered_list", "category" to cat,
                "sortby" to "name", "p" to pg.toString(),
            )
        )
        // A response may be an object holding a "data" array or a bare array; anything else ends
        // paging like an empty page.
        val arr = when (resp) {
            is JSONObject -> resp.optJSONArray("data")
            is JSONArray -> resp
            else -> null
        }
        if (arr == null || arr.length() == 0) break
        val page = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        out.addAll(page)
        // Emit a snapshot of everything collected so far after each page.
        collector.emit(out.toList())
        // Only object responses carry total_items, so bare arrays keep paging until another limit
        // stops them.
        val total = (resp as? JSONObject)?.str("total_items")?.toIntOrNull()
        if (total != null && out.size >= total) break
        pg++
    }
    // Ensures one emission even when the first page returns nothing.
    if (out.isEmpty()) collector.emit(emptyList())
}
