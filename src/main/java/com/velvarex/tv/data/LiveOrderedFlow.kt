package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

/**
 * Walks a genre's ordered channel list page by page and emits the
 * accumulated list after each page with data.
 *
 * If no channel arrives, it emits an empty list.
 */
internal suspend fun FlowCollector<List<JSONObject>>.collectLiveOrdered(
    api: StalkerApi,
    genreId: String?,
    maxItems: Int,
) {
    // A null or empty genre id requests all genres.
    val genre = if (genreId.isNullOrEmpty()) "*" else genreId
    val allRows = ArrayList<JSONObject>()
    var currentPage = 1
    val maxPagesPerCategory = 60

    // Limits are checked per page, so the result can exceed maxItems by up to one page.
    while (allRows.size < maxItems && currentPage <= maxPagesPerCategory) {
        val root = api.get(
            mapOf(
                "type" to "itv",
                "action" to "get_ordered_list",
                "genre" to genre,
                "sortby" to "number",
                "p" to currentPage.toString(),
            )
        )
        // The response carries the channels under "data" or is the array itself.
        val data = when (root) {
            is JSONObject -> root.optJSONArray("data")
            is JSONArray -> root
            else -> null
        }
        if (data == null || data.length() == 0) break
        val pageRows = ArrayList<JSONObject>(data.length())
        for (idx in 0 until data.length()) {
            data.optJSONObject(idx)?.let { pageRows.add(it) }
        }
        allRows.addAll(pageRows)

        // Emits a copy of what has been collected so far.
        emit(allRows.toList())

        val totalItems = (root as? JSONObject)?.str("total_items")?.toIntOrNull()
        // Stops once total_items is reached; without a numeric total, only the loop limits apply.
        if (totalItems != null && allRows.size >= totalItems) break
        currentPage++
    }
    // Ensures at least one emission when no page had data.
    if (allRows.isEmpty()) emit(emptyList())
}
