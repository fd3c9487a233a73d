package com.velvarex.tv

import androidx.compose.runtime.Composable
import com.velvarex.tv.ui.SplashScreen

/**
 * Composable lambdas referenced by MainActivity that don't capture any state
 * — allocated once here and reused for every recomposition instead of being
 * reallocated each time.
 */
internal val lambda1: @Composable () -> Unit =
    @Composable { SplashScreen("Checking licence…") }
