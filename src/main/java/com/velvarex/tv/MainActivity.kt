package com.velvarex.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvarex.tv.licence.LicenceStatus
import com.velvarex.tv.licence.LicenceViewModel
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.AppRoot
import com.velvarex.tv.ui.LicenceGate
import com.velvarex.tv.ui.SplashScreen
import com.velvarex.tv.ui.theme.FlashTheme
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.GlassHi
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White70

/**
 * Launcher Activity. Gate order — crash screen (latest crash wins) →
 * boot splash while the licence status is unknown → [LicenceGate] when
 * the licence is not active → [AppRoot] when the licence is active.
 * The licence is resumed in [onStart] and released in [onStop].
 */
class MainActivity : ComponentActivity() {
    private val licence: LicenceViewModel by viewModels()

    // HOME moves the task to the background and is consumed here.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the down event acts, so one press sends the task back once; the up event falls
        // through to super.
        if (event.keyCode == KeyEvent.KEYCODE_HOME && event.action == KeyEvent.ACTION_DOWN) {
            moveTaskToBack(true)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the licence check starts and before any content is set.
        CrashReporter.install(this)
        // Start the licence check (the VM survives config changes).
        licence.start()
        setContent {
            // null = no crash waiting.
            val crash = remember { mutableStateOf(CrashReporter.lastCrash(this@MainActivity)) }
            val c = crash.value
            when {
                // The stored crash is cleared before the state is nulled, so the same crash is not
                // shown again on the next launch.
                c != null -> CrashScreen(c, onDismiss = { CrashReporter.clear(this@MainActivity); crash.value = null })
                licence.status == LicenceStatus.UNKNOWN -> FlashTheme { FlashBoot("Flash · Startup") }
                else -> {
                    if (!licence.isActive) {
                        FlashTheme { LicenceGate(licence) }
                    } else {
                        val appVm: AppViewModel = viewModel()
                        // A lambda rather than a copied value, so each call reads the current
                        // bound MAC.
                        appVm.accountMac = { licence.boundMac }
                        // Wire the parental PIN, service users and STB
                        // identity between the licence and the app state.
                        licence.onParentalPin = { appVm.adoptAccountPin(it) }
                        appVm.pushParentalPin = { pin -> licence.pushParentalPin(pin) }
                        appVm.lookupServiceUsers = { profile -> licence.serviceUsers(profile) }
                        appVm.servicesChanged = { licence.reportServices() }
                        appVm.lookupStbIdentity = { mac -> licence.stbIdentity(mac) }
                        appVm.claimStbIdentity = { mac, id -> licence.claimStbIdentity(mac, id) }
                        // Also adopts a PIN the licence already holds at this point, not only ones
                        // delivered through onParentalPin later.
                        licence.parentalPin?.let { appVm.adoptAccountPin(it) }
                        // Cached-credential autologin runs once, not on
                        // every recomposition.
                        LaunchedEffect(Unit) {
                            appVm.tryAutoLogin()
                        }
                        // Keyed on the notice so the effect re-fires each
                        // time a new MAC change notice lands.
                        LaunchedEffect(licence.macNotice) {
                            // The effect also re-fires when the notice is dismissed and becomes
                            // null, so that case must not reconnect.
                            if (licence.macNotice != null) appVm.reconnectForMacChange()
                        }
                        CompositionLocalProvider(
                            LocalBoundMac provides licence.boundMac,
                            LocalLicence provides licence,
                        ) {
                            AppRoot(appVm)
                            // Overlay telling the user the bound MAC changed;
                            // dismissing it clears the notice.
                            licence.macNotice?.let { (oldMac, newMac) ->
                                MacChangedNotice(
                                    oldMac = oldMac,
                                    newMac = newMac,
                                    onDismiss = { licence.dismissMacNotice() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() { super.onStart(); licence.resume() }
    /**
     * Released before super.onStop(), mirroring onStart, which resumes after super.onStart().
     */
    override fun onStop() { licence.release(); super.onStop() }
}

// Provided to descendant screens; null when nothing has been provided.
val LocalLicence = compositionLocalOf<LicenceViewModel?> { null }
/**
 * Like LocalLicence, this is null when no ancestor provides a value.
 */
val LocalBoundMac = compositionLocalOf<String?> { null }

/**
 * Shown over the UI when a screen threw an exception. Gives the user a readable message plus a
 * dismiss button.
 */
@Composable
internal fun CrashScreen(message: String, onDismiss: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color(0xFF0A0A12)).padding(28.dp),
    ) {
        // Scrolls because a long message such as a stack trace can be taller than the screen;
        // without it the dismiss button could be pushed out of reach.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                "⚠ VelvaRex hit an error — please screenshot this and send it back.",
                color = Danger, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                message,
                color = Color(0xFFE6E6E6), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(24.dp))
            // clickable comes before background and padding, so the whole button including its
            // 14.dp padding takes the click.
            Box(
                Modifier.fillMaxWidth()
                    .clickable { onDismiss() }
                    .background(GlassHi, RoundedCornerShape(10.dp))
                    .border(1.dp, Neon, RoundedCornerShape(10.dp))
                    .padding(14.dp),
            ) { Text("Dismiss and continue", color = Neon, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Notice telling the user that their MAC address has changed, showing the old (if known) and the
 * new one. Clicking anywhere dismisses it.
 */
@Composable
internal fun MacChangedNotice(oldMac: String, newMac: String, onDismiss: () -> Unit) {
    // The dimmed backdrop fills the screen and is clickable, so a click anywhere dismisses. The
    // card sets no click handler of its own, so clicks on it also reach this handler.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000))
            .clickable(onClick = onDismiss),
    ) {
        // Padding is applied before fillMaxWidth(0.6f), so the card takes 60% of the width left
        // inside the 48.dp margins.
        Column(
            Modifier.padding(48.dp).fillMaxWidth(0.6f)
                .background(Color(0xFF141A24), RoundedCornerShape(16.dp))
                .border(1.dp, Color(0xFFFFC400), RoundedCornerShape(16.dp))
                .padding(22.dp),
        ) {
            Text(
                "YOUR MAC ADDRESS HAS CHANGED",
                color = Color(0xFFFFC400), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
            ); Spacer(Modifier.height(10.dp))
            // An empty oldMac means the old address is unknown, and its line is left out.
            if (oldMac.isNotEmpty()) Text(
                "Old: $oldMac", color = Color(0x99FFFFFF), fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "New: $newMac", color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Your account's Master MAC was updated by Flash STB support. This device and your services now use the new one. Please give the new MAC address to your IPTV service provider so they can activate it.",
                color = White70, fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            // This prompt has its own click target that calls the same onDismiss as the backdrop.
            Text(
                "Press OK to continue", color = Color(0xFFFFC400), fontSize = 12.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onDismiss),
            )
        }
    }
}

/** The boot splash shown while the licence status is still unknown. */
@Composable
fun FlashBoot(label: String) = SplashScreen(label)

/**
 * The splash saying that the licence is being checked, as a composable lambda that captures no
 * state: allocated once and reused for every recomposition instead of being reallocated each time.
 */
internal val licenceCheckSplash: @Composable () -> Unit =
    @Composable { SplashScreen("Checking licence…") }
