/*
 * Provides the icons used by the licence screens as composable lambdas kept in vals. A single
 * instance of each lambda is shared instead of creating one per call. The logo and lock are
 * top-level vals that LicenceScreenIcons re-exposes next to its own device and timer icons. All
 * the icons are 44 dp with no content description, except the logo, which FlashLogo draws at its
 * own size.
 */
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

import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.widgets.FlashLogo

/** The glowing logo a licence screen shows when it has no icon of its own. */
internal val licenceLogoIcon: @Composable () -> Unit = { FlashLogo(34f) }

/** The lock of the ended-licence screen, at the size of the other licence icons. */
internal val licenceLockIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(44.dp), tint = Danger)
}

/** The licence screens' icons as shared composable lambdas. */
object LicenceScreenIcons {

    /**
     * Object vals are built once, so every recomposition receives the same lambda instance.
     */
    internal val logo: @Composable () -> Unit = licenceLogoIcon

    /**
     * Points at the same lambda instance as licenceLockIcon, so both names draw the identical
     * icon.
     */
    internal val lock: @Composable () -> Unit = licenceLockIcon

    /**
     * Null contentDescription makes screen readers skip this icon, so nearby text must carry its
     * meaning.
     */
    internal val devices: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Devices,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = Neon,
        )
    }

    /**
     * Keep size and tint matching [devices] so both licence icons look alike.
     */
    internal val timerOff: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.TimerOff,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = Neon,
        )
    }
}
