package com.velvarex.tv.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.velvarex.tv.player.ScreenAwake

/** onDispose of the screen-awake DisposableEffect in PlayerWithControls: releases the "player" hold. */
internal class ScreenAwakeDisposable(
    private val context: Context,
) : DisposableEffectResult {

    override fun dispose() {
        // Runs when the effect leaves composition, so the hold ends with the player screen.
        ScreenAwake.release(context, "player")
    }
}
