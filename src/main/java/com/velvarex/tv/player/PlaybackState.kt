package com.velvarex.tv.player

/** Minimal state needed by the overlay row UI. */
data class PlaybackState(
    val buffering: Boolean = true,
    val playing: Boolean = false,
    val ended: Boolean = false,
    val error: String? = null,
    /** HTTP status of a failed request; null = no HTTP failure seen. */
    val httpStatus: Int? = null,
)
