package com.velvarex.tv.ui

import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.player.PlaybackState
import com.velvarex.tv.state.AppViewModel

/** Recompose callback: hands the captured arguments and the composer back to [recomposePlayerContent]. */
internal class PlayerContentRecompose(
    private val viewModel: AppViewModel,
    private val player: ExoPlayer?,
    private val request: PlayRequest,
    private val title: String,
    private val isLive: Boolean,
    private val channel: LiveChannel?,
    private val subtitle: String,
    private val streamUrl: String,
    private val state: PlaybackState,
    private val showControls: Boolean,
    private val onRetry: () -> Unit,
    private val onSeek: (Long) -> Unit,
    private val nextChannel: LiveChannel?,
    private val onChannelChange: (Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val index: Int,
    private val total: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Arguments must follow recomposePlayerContent's parameter order exactly. Several neighbours
     * share a type (String, Boolean, Int, LiveChannel?), so a swap compiles unnoticed. The
     * composer and changed flags are appended last.
     */
    override fun invoke(composer: Composer, changed: Int) {
        recomposePlayerContent(
            viewModel,
            player,
            request,
            title,
            isLive,
            channel,
            subtitle,
            streamUrl,
            state,
            showControls,
            onRetry,
            onSeek,
            nextChannel,
            onChannelChange,
            onDismiss,
            index,
            total,
            composer,
            changed,
        )
    }
}
