package com.velvarex.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.velvarex.tv.data.PageResult
import kotlinx.coroutines.CancellationException

class PagerState<T>(val fetch: suspend (page: Int) -> PageResult<T>) {
    /**
     * A plain field, not snapshot state, so changing it alone triggers no recomposition.
     */
    var page = 0
    var items by mutableStateOf<List<T>>(emptyList())
    /**
     * Stays null until a total is set.
     */
    var total by mutableStateOf<Int?>(null)
    var loading by mutableStateOf(false)
    var exhausted by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Fetches the page after [page] (pages count from 1) and appends its items. Does nothing while
     * a page is loading or once the last one came; a failure keeps the items and sets [error].
     */
    suspend fun loadNext() {
        if (loading || exhausted) return
        loading = true
        try {
            val r = fetch(page + 1)
            page++
            items = items + r.items
            total = r.total ?: total
            exhausted = !r.hasMore || r.items.isEmpty()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Could not load this page."
        } finally {
            loading = false
        }
    }
}
