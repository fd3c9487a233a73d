package com.velvarex.tv

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import com.velvarex.stubs.LicenceServer
import com.velvarex.tv.licence.LicenceStatus
import com.velvarex.tv.licence.LicenceViewModel
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launch gates and the licence gate, through MainActivity against servers that refuse. */
@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stops = mutableListOf<() -> Unit>()
    private val paths: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("velvarex", Context.MODE_PRIVATE)

    /** Stops the activity (releasing the licence and its heartbeat), then the servers. */
    @After fun tearDown() { stops.asReversed().forEach { it() }; System.clearProperty("velvarex.licence.api") }

    private fun launch(): MainActivity {
        // AndroidViewModelFactory keeps the first Application it saw in a static field, and
        // Robolectric makes a new one per test: drop it so the view model reads this test's prefs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Touch mode, as a test taps: no text field takes focus (and the keyboard) at launch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        stops += { controller.pause().stop().destroy() }
        return controller.get()
    }

    /** A local licence server refusing every call with [code] (IN_USE names the other device). */
    private fun refusing(code: String): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            paths += ex.requestURI.path
            val body = JSONObject().put("code", code).put("message", "Refused: $code")
                .put("otherDevice", JSONObject().put("platform", "firetv").put("model", "AFTMM")
                    .put("lastSeen", "2026-01-01T10:00:00Z")).toString().toByteArray()
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start(); stops += { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}/api/v1"
    }

    /** Launches MainActivity with a stored device token (no verified licence) against [api]. */
    private fun launchSignedIn(api: String): LicenceViewModel {
        System.setProperty("velvarex.licence.api", api)
        prefs.edit().putString("velvarex_device_token", "dev-1").commit()
        return ViewModelProvider(launch())[LicenceViewModel::class.java]
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle(); condition()
    }

    @Test
    fun signInShowsTheStandInsRefusal() {
        val server = LicenceServer().start(); stops += server::stop
        System.setProperty("velvarex.licence.api", server.baseUrl)
        launch()
        waitFor("SIGN IN")
        val button = compose.onNodeWithText("SIGN IN AND ACTIVATE")
        button.assertIsNotEnabled()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Me@Example.com")
        button.assertIsNotEnabled()
        fields[1].performTextInput("secret")
        button.assertIsEnabled().performClick()
        waitFor("No account matches this email and password.")
    }

    @Test
    fun inUseShowsTheOtherDeviceAndTakeoverIsRefusedToo() {
        val vm = launchSignedIn(refusing("IN_USE"))
        waitFor("ALREADY IN USE")
        waitFor("Fire TV · AFTMM", substring = true)
        compose.onNodeWithText("USE HERE INSTEAD").performClick()
        until { vm.errorCode == "IN_USE" }
        assertTrue("/api/v1/devices/takeover" in paths)
        assertEquals(LicenceStatus.IN_USE, vm.status)
    }

    @Test
    fun noSubscriptionEndsOnExpiredScreenUntilSignOut() {
        launchSignedIn(refusing("NO_SUBSCRIPTION"))
        waitFor("LICENCE ENDED")
        compose.onNodeWithText("Sign in with a different account").performClick()
        waitFor("SIGN IN")
        assertNull(prefs.getString("velvarex_device_token", null))
    }

    @Test
    fun invalidTokenSignsOut() {
        val vm = launchSignedIn(refusing("INVALID_TOKEN"))
        until { vm.status == LicenceStatus.SIGNED_OUT }
        assertNull(prefs.getString("velvarex_device_token", null))
    }

    @Test
    fun offlineBootBeatWithoutLicenceSignsOut() {
        val api = refusing("UNUSED")
        stops.removeAt(0)()  // nothing listens there any more
        val vm = launchSignedIn(api)
        until { vm.status == LicenceStatus.SIGNED_OUT }
        waitFor("SIGN IN")
    }

    @Test
    fun storedCrashShowsUntilDismissed() {
        prefs.edit().putString("last_crash", "VelvaRex crashed\nboom").commit()
        launch()
        waitFor("hit an error", substring = true)
        compose.onNodeWithText("Dismiss and continue").performClick()
        waitFor("SIGN IN")
        assertNull(prefs.getString("last_crash", null))
    }
}
