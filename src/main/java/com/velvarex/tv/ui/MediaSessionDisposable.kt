package com.velvarex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaSession

/** onDispose of the MediaSession DisposableEffect in PlayerWithControls: releases the session if there is one. */
internal class MediaSessionDisposable(
    private val session: MediaSession?,
) : DisposableEffectResult {

    override fun dispose() {
        // A null session means nothing was created, so nothing is released.
        session?.release()
    }
}
