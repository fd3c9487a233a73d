package com.velvarex.tv.player

/** Minimal state needed by the overlay row UI. */
data class PlaybackState(
    val isBuffering: Boolean = true,
    val isPlaying: Boolean = false,
    val isEnded: Boolean = false,
    val errorCode: String? = null,
    /** HTTP status of a failed request; null = no HTTP failure seen. */
    val httpStatus: Int? = null,
)
