/*
 * Starts live playback of channels at index, which PlayRequest.Live clamps to the list bounds.
 */
package com.velvarex.tv.ui

import com.velvarex.tv.data.LiveChannel

internal class LivePlayAction(private val onPlay: (PlayRequest) -> Unit, private val channels: List<LiveChannel>, private val index: Int) : () -> Unit {
    override fun invoke() = onPlay(PlayRequest.Live(channels, index))
}
