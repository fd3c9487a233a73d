/*
 * On effect disposal, hands the callback a newly built, default-constructed ColorKeyActions.
 */
package com.velvarex.tv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ColorActionsDisposable(private val onColorActions: (ColorKeyActions) -> Unit) : DisposableEffectResult {
    override fun dispose() = onColorActions(ColorKeyActions())
}
