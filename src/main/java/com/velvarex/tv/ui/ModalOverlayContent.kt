package com.velvarex.tv.ui

import androidx.compose.runtime.Composable

/**
 * Renders the caller's content inside the modal overlay.
 */
internal class ModalOverlayContent(private val content: @Composable () -> Unit) : @Composable () -> Unit {
    /**
     * Composes the wrapped content directly, adding nothing around it.
     */
    @Composable
    override fun invoke() = content()
}
