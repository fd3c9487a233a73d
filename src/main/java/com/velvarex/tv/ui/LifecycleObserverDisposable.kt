package com.velvarex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** onDispose of the lifecycle DisposableEffect in PlayerWithControls: removes the observer. */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        // Without this, the observer stays registered and keeps receiving lifecycle events after
        // the effect is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
