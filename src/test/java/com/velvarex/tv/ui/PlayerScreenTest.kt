/*
 * Drives PlayerScreen under Robolectric against the local Stalker portal and Xtream panel servers,
 * with each scenario in its own subclass of a shared base. The base starts both servers and a
 * fresh AppViewModel for every test instance. connect() builds an activity whose content shows the
 * player only once the view model is logged in and a request is set, then logs in and pumps the
 * looper until that holds. Tests then assign req, which is Compose state, so recomposition opens
 * or swaps the player. They poll with until() on text on screen or on the requests the servers
 * recorded, and stop() takes down the activity before logging out and stopping the servers.
 */
package com.velvarex.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.velvarex.stubs.StalkerPortal
import com.velvarex.stubs.XtreamPanel
import com.velvarex.tv.data.ServiceProfile
import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.data.XtreamProfile
import com.velvarex.tv.player.rememberManagedPlayer
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.state.AuthStatus
import com.velvarex.tv.ui.theme.FlashTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
/** The player tests share this set-up; each runs in a class (and so a JVM) of its own. */
abstract class PlayerScreenTest {
    /**
     * An empty rule launches no activity of its own, so connect() builds one with Robolectric and
     * the test keeps the ActivityController to pause, stop and resume it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Both servers start as the test instance is constructed, and JUnit builds a new instance for
     * every test method, so each test gets fresh servers on their own ports.
     */
    protected val portal = StalkerPortal().start()
    protected val panel = XtreamPanel().start()
    protected val vm = AppViewModel(ApplicationProvider.getApplicationContext())
    protected lateinit var ctl: ActivityController<ComponentActivity>
    protected lateinit var act: ComponentActivity
    /**
     * Compose state, so an assignment from the test recomposes the content set in connect(); null
     * shows no player, and onBack sets exactly that.
     */
    protected var req by mutableStateOf<PlayRequest?>(null)

    @After fun stop() {
        // Disposing the player screen releases its player before the next test.
        if (::ctl.isInitialized) { act.setContent {}; compose.waitForIdle(); ctl.pause().stop().destroy() }
        // Logging out ends the connect's channel prefetch and the backend's own jobs too.
        vm.logout()
        // stop(0) closes each server at once, without waiting for exchanges still open.
        portal.stop(); panel.stop()
    }

    /** The player as AppRoot shows it for Route.Play (onPlay swaps the request, back leaves), once connected. */
    protected fun connect(profile: ServiceProfile) {
        // setup() takes the activity through create, start and resume, so setContent below runs on
        // a live activity.
        ctl = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        act = ctl.get()
        act.setContent {
            FlashTheme {
                if (vm.status == AuthStatus.LOGGED_IN) req?.let { PlayerScreen(vm, it, onPlay = { n -> req = n }, onBack = { req = null }) }
            }
        }
        vm.login(profile)
        // A login that never succeeds fails here after 20 s, and the failure message carries
        // vm.error.
        until { vm.status == AuthStatus.LOGGED_IN }
    }
    /**
     * This MAC is the portal's one active account; 00:1A:79:00:00:02 would be refused as busy and
     * any other MAC as unregistered.
     */
    protected fun stalker() = connect(StalkerProfile(portal.baseUrl, "00:1A:79:00:00:01"))

    /** Runs the main looper and Compose with the clock moving (ExoPlayer's playback thread waits on it) until [done]. */
    protected fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; error=${vm.error}" }
            // The main looper is paused under Robolectric, so each round moves its clock 100 ms
            // and runs the tasks that fall due; the 10 ms sleep gives the player's and the
            // servers' real threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }
    /**
     * With substring matching, "2 / " also finds "2 / 12"; fetchSemanticsNodes returns an empty
     * list rather than throwing when nothing matches.
     */
    protected fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    protected fun waitFor(text: String) = until { shown(text) }
    /**
     * The trailing dot in a prefix such as "live_1." matches "/stream/live_1.ts" but not
     * "/stream/live_10.ts".
     */
    protected fun streamed(prefix: String) = portal.streams.filter { it.first.startsWith("/stream/$prefix") }
}

class PlayerScreenLiveTest : PlayerScreenTest() {
    @Test
    fun liveChannelPlaysWithTheBackendsHeadersItsEpgAndChannelUp() {
        stalker()
        req = PlayRequest.Live(runBlocking { vm.api.liveChannels() }, 0)
        waitFor("Harbor News")
        waitFor("Now: ")
        waitFor("Next: ")
        waitFor("1 / ")
        until { streamed("live_1.").isNotEmpty() }
        val headers = streamed("live_1.").first().second
        // The portal stores header keys case-insensitively, so a difference in casing does not
        // fail the check; the key serves as the assertion message.
        vm.api.streamHeaders().forEach { (k, v) -> assertEquals(k, v, headers[k]) }
        compose.onNodeWithText("Channel up").performClick()
        waitFor("City News")
        waitFor("2 / ")
        // Channel up from index 0 is expected to move to channel id 2, and the view model records
        // it as the last channel played.
        assertEquals(2, vm.lastPlayedChannelId)
        until { streamed("live_2.").isNotEmpty() }
    }
}

class PlayerScreenXtreamLiveTest : PlayerScreenTest() {
    @Test
    fun anXtreamLiveChannelLoadsItsPlaylistAndSegmentWithTheBackendsHeaders() {
        connect(XtreamProfile(panel.baseUrl, "demo", "demo"))
        req = PlayRequest.Live(runBlocking { vm.api.liveChannels() }, 0)
        val paths = listOf("/live/demo/demo/1.m3u8", "/live/demo/demo/clip.ts")
        // Both the playlist and its segment must have been requested before their headers are
        // compared.
        until { paths.all { p -> panel.requests.any { it.path == p } } }
        for (p in paths) {
            val headers = panel.requests.first { it.path == p }.headers
            vm.api.streamHeaders().forEach { (k, v) -> assertEquals(k, v, headers[k]) }
        }
        until { !shown("Buffering") }
        assertFalse(shown("Playback failed"))
    }
}

class PlayerScreenStopTest : PlayerScreenTest() {
    @Test
    fun stoppingTheActivityReleasesThePlayerAndLeaves() {
        stalker()
        req = PlayRequest.Live(runBlocking { vm.api.liveChannels() }, 1)
        until { streamed("live_2.").isNotEmpty() }
        ctl.pause().stop()
        // Only onBack sets req to null in this set-up, so this checks that stopping the activity
        // left the player.
        assertEquals(null, req)
        ctl.start().resume()
        until { !shown("City News") }
    }
}

class PlayerScreenErrorTest : PlayerScreenTest() {
    @Test
    fun aMovieAnswered404ShowsTheStatusAndRetryAsksAgain() {
        connect(XtreamProfile(panel.baseUrl, "demo", "demo"))
        req = PlayRequest.MovieItem(runBlocking { vm.api.movies() }.first { it.streamId == 104 })
        waitFor("HTTP 404")
        // The count taken before Retry lets the wait below tell a new movie request apart from the
        // first one.
        val asked = panel.requests.count { it.path.startsWith("/movie/") }
        compose.onNodeWithText("Retry").performClick()
        until { panel.requests.count { it.path.startsWith("/movie/") } > asked }
        waitFor("HTTP 404")
    }
}

class PlayerScreenCatchupTest : PlayerScreenTest() {
    @Test
    fun anArchiveChannelsCatchupListOpensACatchupLink() {
        stalker()
        req = PlayRequest.Live(runBlocking { vm.api.liveChannels() }, 0)
        waitFor("Catch-up")
        compose.onNodeWithText("Catch-up").performClick()
        waitFor("CATCH-UP")
        waitFor(" min")
        // Opens the first entry whose text contains " min".
        compose.onAllNodesWithText(" min", substring = true).onFirst().performClick()
        until { req is PlayRequest.Catchup }
        waitFor("Harbor News — ")
        // The portal names archive streams archive_<channel id>_<start>, so this prefix shows that
        // a catch-up link for channel 1 was requested and played.
        until { streamed("archive_1_").isNotEmpty() }
    }
}

class PlayerScreenExternalTest : PlayerScreenTest() {
    @Test
    fun theExternalPlayerGetsTheUrlTitleAndHeaders() {
        stalker()
        vm.selectPlayer(PLAYER_EXTERNAL)
        vm.selectExternalPlayer("org.example.player")
        val movie = runBlocking { vm.api.movies() }.first()
        req = PlayRequest.MovieItem(movie)
        // With the external player chosen, the request is expected to clear once the intent has
        // been sent.
        until { req == null }
        val intent = shadowOf(act).nextStartedActivity
        assertEquals("org.example.player", intent.`package`)
        assertTrue(intent.dataString!!.startsWith(portal.baseUrl + "/stream/"))
        assertEquals(movie.name, intent.getStringExtra("title"))
        // The headers extra is a flat array of key, value, key, value; chunked(2) pairs it back
        // into a map.
        val headers = intent.getStringArrayExtra("headers")!!.toList().chunked(2).associate { it[0] to it[1] }
        assertEquals(vm.api.streamHeaders(), headers)
    }
}

class PlayerMuteTest : PlayerScreenTest() {
    @Test
    fun aMutedPlayerStaysMutedWhenItsUrlChanges() {
        ctl = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        act = ctl.get()
        var url by mutableStateOf(portal.baseUrl + "/stream/live_1.ts")
        val players = mutableListOf<ExoPlayer>()
        // rememberManagedPlayer is called straight away without any login; the list gathers each
        // distinct player instance that recompositions return.
        act.setContent { rememberManagedPlayer(url, emptyMap(), null, muted = true) {}.let { if (it !in players) players += it } }
        compose.waitForIdle()
        url = portal.baseUrl + "/stream/live_2.ts"
        compose.waitForIdle()
        // Two entries show that the URL change built a second player, and both volumes at 0 show
        // that muting carried over to it.
        assertEquals(listOf(0f, 0f), players.map { it.volume })
    }
}
