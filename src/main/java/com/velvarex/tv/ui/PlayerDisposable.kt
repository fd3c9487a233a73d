/*
 * Effect disposal for a player: releases the ExoPlayer, then passes it to dropPlayerConnection.
 */
package com.velvarex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.velvarex.tv.player.dropPlayerConnection

internal class PlayerDisposable(private val exo: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exo.release()
        dropPlayerConnection(exo)
    }
}
