package com.velvarex.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.velvarex.tv.data.PageResult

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
}
