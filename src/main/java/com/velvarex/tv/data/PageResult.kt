package com.velvarex.tv.data

/** One fetched page of items, the total count if known, and whether more pages follow. */
data class PageResult<T>(val items: List<T>, val total: Int?, val hasMore: Boolean)
