/*
 * Holds the app shell's navigation state and decides which screen fills the window. Before a
 * service is connected it shows the splash or Services; after that it shows the top bar over the
 * selected tab, the player, or a series page. Route and tab are separate states: the tab is kept
 * while a player or series page covers it, so back and the player's return land on it again.
 * Screens publish ColorKeyActions through a callback. A preview key handler on the root box runs
 * those actions on the remote's colour keys, and CompositionLocals pass display settings and
 * overlay state down.
 */
package com.velvarex.tv.ui

import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.velvarex.tv.data.Series
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.state.AuthStatus
import com.velvarex.tv.ui.theme.FlashTheme
import com.velvarex.tv.ui.theme.LocalBackToCategories
import com.velvarex.tv.ui.theme.LocalClassicUi
import com.velvarex.tv.ui.theme.LocalHasColorKeys
import com.velvarex.tv.ui.theme.LocalOverlayActive
import com.velvarex.tv.ui.theme.LocalReadableChips
import com.velvarex.tv.ui.theme.SciFiBackground
import com.velvarex.tv.ui.widgets.FlashLogo
import com.velvarex.tv.ui.widgets.NeonChip

/** The top bar's tabs shown under [Route.Home]; Services opens [Route.Services] instead. */
private enum class Tab(val label: String) {
    /**
     * Declaration order is the order the top bar shows the tabs, since TopBar walks Tab.entries.
     */
    HOME("Home"), LIVE("Live TV"), MOVIES("Movies"), SERIES("Series"), SEARCH("Search"), SETTINGS("Settings"),
}

/**
 * The app shell behind the licence gate: the splash while the auto-login runs, Services until a
 * service is connected, then the top bar over the tab screens, the player and the series page.
 * The remote's colour keys run through the [ColorKeyActions] the shown screen publishes.
 */
@Composable
fun AppRoot(vm: AppViewModel) = FlashTheme { Shell(vm) }

@Composable
private fun Shell(vm: AppViewModel) {
    var route by remember { mutableStateOf<Route>(Route.Home) }
    // The tab shown under Route.Home, kept while the player or a series page is open.
    var tab by remember { mutableStateOf(Tab.HOME) }
    // Replaced by whichever screen last published its actions; the root key handler reads it on
    // every key press.
    var colorKeys by remember { mutableStateOf(ColorKeyActions()) }
    val tabFocus = remember { FocusRequester() }
    // Asked once, because whether the remote has colour keys does not change while the app runs.
    val hasColorKeys = remember { KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_PROG_RED) }
    val connected = vm.status == AuthStatus.LOGGED_IN
    val onColorKeys: (ColorKeyActions) -> Unit = { colorKeys = it }
    // The player remembers the route it was opened from, so playing from a series page returns to
    // that page.
    val play: (PlayRequest) -> Unit = { route = Route.Play(it, route) }
    val openSeries: (Series) -> Unit = { route = Route.SeriesDetail(it) }
    // Remembered so the same lambda instance is provided on every recomposition.
    val backToTabs: () -> Unit = remember { { tabFocus.requestFocus() } }

    // On Route.Home with the Home tab the handler is off, so back falls through to the system. It
    // is also off before a service is connected.
    BackHandler(enabled = connected && (route != Route.Home || tab != Tab.HOME)) {
        // Player goes back to its returnTo or Home, a series page goes back to the Series tab,
        // another tab goes to Home, and Services goes back to Home with the tab unchanged.
        route = when (val r = route) {
            is Route.Play -> r.returnTo ?: Route.Home
            is Route.SeriesDetail -> { tab = Tab.SERIES; Route.Home }
            Route.Home -> { tab = Tab.HOME; Route.Home }
            Route.Services -> Route.Home
        }
    }

    // LocalOverlayActive is true exactly while the player is shown. LocalBackToCategories is
    // provided only under Route.Home and is null elsewhere.
    CompositionLocalProvider(
        LocalReadableChips provides vm.readableChipsEnabled,
        LocalClassicUi provides vm.classicUi,
        LocalHasColorKeys provides hasColorKeys,
        LocalOverlayActive provides (route is Route.Play),
        LocalBackToCategories provides if (route == Route.Home) backToTabs else null,
    ) {
        // A preview handler on the root sees key events before the focused child does, so the
        // colour keys work wherever focus is.
        Box(Modifier.fillMaxSize().onPreviewKeyEvent { runColorKey(it.nativeKeyEvent, it.type, colorKeys) }) {
            val r = route
            // The player draws over a plain screen, so the decorative background is skipped under
            // it.
            if (r !is Route.Play) SciFiBackground()
            when {
                // Order matters here. The splash wins while login status is unknown, and Services
                // is forced whenever no service is connected, whatever the route is.
                vm.status == AuthStatus.UNKNOWN -> SplashScreen(vm.loadingLabel)
                // A fresh connection always starts on the Home tab.
                !connected || r == Route.Services -> ServicesScreen(vm, onConnected = { route = Route.Home; tab = Tab.HOME })
                r is Route.Play -> PlayerScreen(
                    vm, r.req,
                    // Switching request keeps where back returns to.
                    onPlay = { route = r.copy(req = it) },
                    onBack = { route = r.returnTo ?: Route.Home },
                )
                // Play from here records this series page as returnTo through the play lambda.
                r is Route.SeriesDetail -> SeriesDetailScreen(vm, r.series, onPlay = play)
                else -> Column(Modifier.fillMaxSize()) {
                    // Services is a route and not a tab, so the top bar's current tab stays
                    // selected when Services closes.
                    TopBar(tab, tabFocus, onTab = { tab = it }, onServices = { route = Route.Services })
                    Box(Modifier.weight(1f)) {
                        when (tab) {
                            // Go-live only changes the tab; the route stays Home.
                            Tab.HOME -> HomeFeed(vm, play, onColorKeys, onGoLive = { tab = Tab.LIVE })
                            Tab.LIVE -> LiveTvScreen(vm, play, onColorKeys)
                            Tab.MOVIES -> MoviesScreen(vm, play)
                            Tab.SERIES -> SeriesScreen(vm, openSeries)
                            Tab.SEARCH -> SearchScreen(vm, play, openSeries)
                            Tab.SETTINGS -> SettingsScreen(vm)
                        }
                    }
                }
            }
        }
    }
}

/** Runs the colour key of a key-down [event], if it is one; true when it was handled. */
private fun runColorKey(event: KeyEvent, type: KeyEventType, keys: ColorKeyActions): Boolean {
    // Key-up returns false, so only the down event of a colour key is consumed.
    if (type != KeyEventType.KeyDown) return false
    when (event.keyCode) {
        KeyEvent.KEYCODE_PROG_RED -> keys.red()
        KeyEvent.KEYCODE_PROG_GREEN -> keys.green()
        KeyEvent.KEYCODE_PROG_YELLOW -> keys.yellow()
        KeyEvent.KEYCODE_PROG_BLUE -> keys.blue()
        else -> return false
    }
    // Returning true stops the key from reaching the focused element.
    return true
}

/** The logo and the tabs; the selected tab takes focus when the bar is first shown. */
@Composable
private fun TopBar(tab: Tab, focus: FocusRequester, onTab: (Tab) -> Unit, onServices: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlashLogo(18f)
        Spacer(Modifier.width(14.dp))
        // Only the selected tab's chip carries the focus requester, so focus lands on the current
        // tab.
        Tab.entries.forEach { t ->
            NeonChip(t.label, t == tab, { onTab(t) }, if (t == tab) Modifier.focusRequester(focus) else Modifier)
        }
        NeonChip("Services", false, onServices)
    }
    // Runs once each time the bar enters composition. runCatching absorbs the error requestFocus
    // throws when the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
