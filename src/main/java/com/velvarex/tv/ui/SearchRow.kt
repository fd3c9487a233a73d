/*
 * Carries one search result for display, with an optional live channel reference and a pick
 * callback.
 */
package com.velvarex.tv.ui

import com.velvarex.tv.data.LiveChannel

internal data class SearchRow(
    val key: Any,
    val title: String,
    val subtitle: String,
    val poster: String?,
    val rating: String,
    val channel: Boolean,
    val channelRef: LiveChannel? = null,
    val onPick: () -> Unit,
)
