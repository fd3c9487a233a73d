package com.velvarex.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.TimerOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvarex.tv.ui.theme.danger
import com.velvarex.tv.ui.theme.neon
import com.velvarex.tv.ui.widgets.FlashLogo

/** The glowing logo a licence screen shows when it has no icon of its own. */
internal val ComposableSingletonsLicenceScreens1: @Composable () -> Unit = { FlashLogo(34f) }

/** The lock of the ended-licence screen, at the size of the other licence icons. */
internal val ComposableSingletonsLicenceScreens2: @Composable () -> Unit = {
    Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(44.dp), tint = danger)
}

/** Shared composable lambdas used by the licence screens. */
object ComposableSingletonsLicenceScreens {

    /**
     * Object vals are built once, so every recomposition receives the same lambda instance.
     */
    internal val lambda_1: @Composable () -> Unit = ComposableSingletonsLicenceScreens1

    internal val lambda_2: @Composable () -> Unit = ComposableSingletonsLicenceScreens2

    /**
     * Null contentDescription makes screen readers skip this icon, so nearby text must carry its
     * meaning.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Devices,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = neon,
        )
    }

    /**
     * Keep size and tint matching lambda_3 so both licence icons look alike.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.TimerOff,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = neon,
        )
    }
}
