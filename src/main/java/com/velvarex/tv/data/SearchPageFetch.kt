package com.velvarex.tv.data

import org.json.JSONObject

// Fetches a single search page; any failure yields an empty list.
internal suspend fun fetchSearchPage(
    api: StalkerApi, n: Int, type: String, categoryId: String?, term: String,
): List<JSONObject> = runCatching {
    // A thrown error and a null result both become an empty list.
    api.searchPage(type, categoryId, term, n)
}.getOrNull()?.first ?: emptyList()
