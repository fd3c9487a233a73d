/*
 * Runs the whole AppRoot composable inside a Robolectric ComponentActivity sized as a TV screen,
 * with a new XtreamPanel and AppViewModel for each test. launch calls tryAutoLogin from a
 * LaunchedEffect, so the first screen depends on what the test saved to Storage beforehand.
 * launchConnected saves the demo line and waits for Home's empty-favourites text. waitFor pumps
 * the main looper while polling for text, because the view model posts its work there. After each
 * test the content is cleared and the activity is paused, stopped and destroyed before the panel
 * stops.
 */
package com.velvarex.tv.ui

import android.app.Application
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velvarex.stubs.XtreamPanel
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.data.XtreamProfile
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.state.AuthStatus
import com.velvarex.tv.store.DeviceMac
import com.velvarex.tv.store.Storage
import com.velvarex.tv.ui.theme.FlashTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

// A TV screen: 1920x1080 px at xhdpi.
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    /**
     * An empty rule, because each test sets content on its own activity instead of letting the
     * rule create one.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new panel per test instance, so tests share no server state. stop() shuts it down.
     */
    private val panel = XtreamPanel().start()
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java)
    private val act: ComponentActivity get() = screen.get()

    @After fun stop() {
        // Disposing the screens releases Home's preview player before the next test.
        act.setContent {}
        compose.waitForIdle()
        screen.pause().stop().destroy()
        panel.stop()
    }

    /** AppRoot around a fresh AppViewModel, with the auto-login MainActivity starts beside it. */
    private fun launch(): AppViewModel {
        val vm = AppViewModel(app)
        // setup() creates, starts and resumes the activity before the content is set.
        screen.setup().get().setContent {
            LaunchedEffect(Unit) { vm.tryAutoLogin() }
            FlashTheme { AppRoot(vm) }
        }
        return vm
    }

    /** Launches with the stand-in's demo line saved as the last service, and waits for Home. */
    private fun launchConnected(): AppViewModel {
        Storage(app).saveProfile(XtreamProfile(panel.baseUrl, "demo", "demo"))
        // Home shows this text when there are no favourites, so it marks Home as loaded.
        return launch().also { waitFor("No favorite channels yet.") }
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        // Idles the main looper on each poll so viewModelScope work can finish. The match is by
        // substring.
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun noSavedServiceOpensServices() {
        val vm = launch()
        waitFor("No service yet")
        assertEquals(AuthStatus.LOGGED_OUT, vm.status)
    }

    @Test
    fun addingAnXtreamServiceConnectsAndShowsHome() {
        val vm = launch()
        waitFor("Add Xtream service")
        compose.onNodeWithText("Add Xtream service").performClick()
        // The form's text fields in order: URL, username, password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(panel.baseUrl)
        fields[1].performTextInput("demo")
        fields[2].performTextInput("demo")
        compose.onNodeWithText("SAVE AND CONNECT").performClick()
        waitFor("No favorite channels yet.")
        compose.onNodeWithText("Live TV").assertExists()
        assertEquals(AuthStatus.LOGGED_IN, vm.status)
        // The new service's display name is the username here.
        assertEquals(listOf("demo"), vm.services.map { it.displayName })
    }

    @Test
    fun aRefusedLineShowsItsErrorAndRetryConnectsOnceMended() {
        Storage(app).saveProfile(XtreamProfile(panel.baseUrl, "demo", "wrong"))
        val vm = launch()
        waitFor("Invalid username or password.")
        compose.onNodeWithText("Retry").performClick()
        // Retry uses the same wrong password. The test waits for that attempt to end before
        // editing, so the edit does not race the connect.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.connectingId == null }
        compose.onNodeWithText("Edit").performClick()
        // The third text field is the password.
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("demo")
        compose.onNodeWithText("SAVE").performClick()
        compose.onNodeWithText("CONNECT").performClick()
        waitFor("No favorite channels yet.")
    }

    @Test
    fun stalkerFormShowsTheDeviceMacReadOnly() {
        launch()
        waitFor("Add Stalker portal")
        compose.onNodeWithText("Add Stalker portal").performClick()
        // The form shows the MAC from DeviceMac.resolve as plain text, not as an editable field.
        waitFor(DeviceMac.resolve(app))
        // The portal URL is the only field that takes text.
        compose.onAllNodes(hasSetTextAction()).assertCountEquals(1)
    }

    @Test
    fun aSettingIsKeptAndRestoredByTheNextAutoLogin() {
        val vm = launchConnected()
        compose.onNodeWithText("Settings").performClick()
        // Switches the preview off. A new view model's auto-login must read it back as off, which
        // proves it was saved.
        compose.onNodeWithText("Home live preview", substring = true).performClick()
        compose.waitForIdle()
        assertFalse(vm.homePreviewEnabled)
        val next = AppViewModel(app)
        next.tryAutoLogin()
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); next.status == AuthStatus.LOGGED_IN }
        assertFalse(next.homePreviewEnabled)
    }

    @Test
    fun aColourKeyOnHomeChangesTheLiveSort() {
        val vm = launchConnected()
        // The yellow programme key on Home is expected to set the live sort to NAME_ASC.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_YELLOW))
        compose.waitForIdle()
        assertEquals(SortMode.NAME_ASC, vm.liveSort)
    }
}
