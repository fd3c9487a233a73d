package com.velvarex.tv.ui

import com.velvarex.tv.data.EpgEntry
import com.velvarex.tv.data.Episode
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.data.Movie
import com.velvarex.tv.data.Series

/**
 * What to play when the user picks a content tile. Every variant can render a [title].
 */
sealed interface PlayRequest {
    /**
     * Every shown variant computes this on each read rather than storing it.
     */
    val title: String

    /** Catch-up playback of [programme] on [channel], carrying the live list and [liveIndex]. */
    data class Catchup(
        val channel: LiveChannel,
        val programme: EpgEntry,
        val liveChannels: List<LiveChannel>,
        val liveIndex: Int,
    ) : PlayRequest {
        override val title: String get() = "${channel.name} — ${programme.title}"
    }

    /** A VOD movie. */
    data class MovieItem(val movie: Movie) : PlayRequest {
        override val title: String get() = movie.name
    }

    /** A single episode of [series]. */
    data class EpisodeItem(val series: Series, val episode: Episode) : PlayRequest {
        override val title: String get() = "${series.name} — ${episode.title}"
    }

    /**
     * A live channel taken from [channels] at [index], clamped to the list bounds.
     */
    data class Live(val channels: List<LiveChannel>, val index: Int) : PlayRequest {
        /**
         * Out-of-range indexes are clamped: with 3 channels, index 7 reads channels[2] and -1
         * reads channels[0]. An empty list throws, because coerceIn rejects the empty range 0..-1.
         */
        val channel: LiveChannel get() = channels[index.coerceIn(0, channels.lastIndex)]
        override val title: String get() = channel.name
    }
}
