package com.velvarex.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvarex.tv.licence.LicenceStatus
import com.velvarex.tv.licence.LicenceViewModel
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.AppRoot
import com.velvarex.tv.ui.LicenceGate
import com.velvarex.tv.ui.theme.FlashTheme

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
