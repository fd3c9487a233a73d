package com.velvarex.tv.ui

/**
 * Result of a progressive load: the items so far, whether loading finished, and an error if any.
 */
internal data class Progressive<T>(
    val items: List<T>,
    val done: Boolean,
    val error: String?,
)
