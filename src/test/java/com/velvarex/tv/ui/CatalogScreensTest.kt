/*
 * Drives the catalog tabs of AppRoot in a TV-configured Robolectric activity against an
 * XtreamPanel started for each test instance. open builds the activity, shows AppRoot with the
 * test's view model, logs in, waits for Home and the loaded channels, then clicks the tab. Tests
 * then click nodes found by text and poll with waitUntil for the expected result. Playback counts
 * as started when the tab top bar has gone and the title is showing. The tests cover category
 * filtering, the PIN gate, colour-key favourites, movie sort order, poster loading through the
 * app's Coil loader, series seasons and search.
 */
package com.velvarex.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import com.velvarex.stubs.XtreamPanel
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.data.XtreamProfile
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.FlashTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CatalogScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()
    /**
     * Created with the instance, before open, so a test can set preferences such as the movie sort
     * before the screens appear.
     */
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())
    /**
     * Only open assigns it. stop() checks isInitialized so that a test failing before open still
     * stops the panel.
     */
    private lateinit var act: ComponentActivity

    @After fun stop() {
        // Disposing the screens releases their players before the next test.
        if (::act.isInitialized) { act.setContent {}; compose.waitForIdle() }
        panel.stop()
    }

    /** AppRoot connected to the stand-in's demo line, its channels loaded, then [tab] chosen. */
    private fun open(tab: String) {
        act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { FlashTheme { AppRoot(vm) } }
        // No callback is passed; progress is seen through the UI instead.
        vm.login(XtreamProfile(panel.baseUrl, "demo", "demo"))
        waitFor("No favorite channels yet.")
        // Home's text can appear before the channels finish loading, and the tab screens need the
        // channels.
        compose.waitUntil(15_000) { vm.channelsReady }
        compose.onNodeWithText(tab).performClick()
    }

    /**
     * Substring matching lets prefixed labels such as the star or lock variants match. Fetching
     * without an assertion lets absence return false.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    /** The player has replaced the tab screens (their top bar is gone) and shows [title]. */
    private fun waitForPlayer(title: String) = compose.waitUntil(15_000) { !shown("Services") && shown(title) }

    @Test
    fun liveTvListsACategorysChannelsAndPlaysOne() {
        open("Live TV")
        waitFor("World News 24")
        compose.onNodeWithText("Nature").performClick()
        waitFor("Mountain Channel")
        // Choosing a category replaces the list instead of adding to it.
        compose.onNodeWithText("World News 24").assertDoesNotExist()
        compose.onNodeWithText("Ocean TV").performClick()
        waitForPlayer("Ocean TV")
        // Ocean TV is stream id 2, and it is recorded as the last channel played.
        assertEquals(2, vm.lastPlayedChannelId)
    }

    @Test
    fun aLockedCategoryOpensOnlyWithTheParentalPin() {
        open("Live TV")
        waitFor("World News 24")
        // The lock sign in front marks the locked category. Clicking it opens a PIN prompt with
        // one text field.
        compose.onNodeWithText("🔒 Adult XXX").performClick()
        val pin = compose.onNode(hasSetTextAction())
        pin.performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        waitFor("Wrong PIN")
        // After a wrong PIN, the category's channels stay hidden.
        assertTrue(!shown("Late Night XXX"))
        pin.performTextClearance()
        pin.performTextInput("0000")
        compose.onNodeWithText("Unlock").performClick()
        waitFor("Late Night XXX")
    }

    @Test
    fun theRedKeyFavouritesAChannelThatHomeThenShows() {
        open("Live TV")
        waitFor("World News 24")
        // The red key acts on the first listed channel, which then shows with a star prefix.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
        waitFor("★ World News 24")
        compose.onNodeWithText("Home").performClick()
        waitFor("World News 24")
        assertTrue(!shown("No favorite channels yet."))
    }

    @Test
    fun moviesShowTheFirstPageInTheMovieSortAndPlayOne() {
        // Set before open, so the first page loads already sorted.
        vm.chooseMovieSort(SortMode.NAME_ASC)
        open("Movies")
        waitFor("Ocean Depths")
        // Compares the vertical positions of two nodes within the root.
        val y = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        // The panel lists Ocean Depths first; the sort puts Arctic Journey above it.
        assertTrue(y("Arctic Journey") < y("Ocean Depths"))
        compose.onNodeWithText("Ocean Depths").performClick()
        // Clicking a movie opens its details, where Play starts the player.
        compose.onNodeWithText("Play").performClick()
        waitForPlayer("Ocean Depths")
    }

    @Test
    fun aMoviePosterLoadsFromThePanelThroughFlashAppsImageLoader() {
        open("Movies")
        waitFor("Ocean Depths")
        val poster = "${panel.baseUrl}/images/image.png"
        val loader = Coil.imageLoader(act)
        // The poster URL appearing as a memory-cache key shows the loader fetched it. The panel's
        // request log confirms it came over HTTP. The !! fails if the loader has no memory cache.
        compose.waitUntil(15_000) { loader.memoryCache!!.keys.any { it.key == poster } }
        assertTrue(panel.requests.any { it.path == "/images/image.png" })
        // FlashApp's loader: its memory cache is capped at 48 MB.
        assertEquals(48 * 1024 * 1024, loader.memoryCache?.maxSize)
    }

    @Test
    fun aSeriesOpensWithItsSeasonsAndPlaysAnEpisode() {
        open("Series")
        waitFor("Ocean Life")
        compose.onNodeWithText("Ocean Life").performClick()
        waitFor("Tide Pools")
        compose.onNodeWithText("Kelp Forests").assertExists()
        // Season 1's episodes show first, and season 2's only after choosing it.
        compose.onNodeWithText("Season 2").performClick()
        waitFor("The Abyss")
        compose.onNodeWithText("The Abyss").performClick()
        // The player title joins the series name and episode title with an em dash.
        waitForPlayer("Ocean Life — The Abyss")
    }

    @Test
    fun searchFindsAChannelAMovieAndASeriesForOneTermAndNothingForAnother() {
        open("Search")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("ocean")
        waitFor("Ocean Depths")
        waitFor("Ocean Life")
        assertTrue(shown("Ocean TV"))
        field.performTextClearance()
        field.performTextInput("zebra")
        waitFor("Nothing found")
        // A new term replaces the earlier results entirely, so no node mentioning Ocean remains.
        assertTrue(!shown("Ocean"))
        field.performTextClearance()
        field.performTextInput("ocean life")
        waitFor("Ocean Life")
        // Clicking a series result opens that series with its seasons.
        compose.onNodeWithText("Ocean Life").performClick()
        waitFor("Season 1")
    }
}
