/*
 * Drives AppViewModel under Robolectric against an XtreamPanel and a StalkerPortal that the
 * companion starts once for the class. The view model works in viewModelScope on the main looper,
 * so tests call into it and then pump that looper through waitFor until the expected state
 * appears. connect turns login's callback into a blocking Boolean. Storage is written directly to
 * set up what the view model reads when it starts. The tests cover restored settings and service
 * at auto-login, keeping the working session when a connect fails or is overtaken, busy-line
 * messages, per-service favourites, and the adult lock with its PIN.
 */
package com.velvarex.tv.state

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.velvarex.stubs.StalkerPortal
import com.velvarex.stubs.XtreamPanel
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.data.XtreamProfile
import com.velvarex.tv.licence.ServiceUser
import com.velvarex.tv.player.PreviewHandoff
import com.velvarex.tv.store.Storage
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val xtream get() = XtreamProfile(panel.baseUrl, "demo", "demo")
    private val stalker get() = StalkerProfile(portal.baseUrl, "00:1A:79:00:00:01")

    /** Runs the main looper (viewModelScope) until [cond] holds. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // 20-second deadline. check throws with the awaited condition's name, so a stuck test
        // fails instead of spinning forever.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idle() runs the tasks posted to the paused main looper, and the short sleep lets
            // background network work move on between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun AppViewModel.connect(p: com.velvarex.tv.data.ServiceProfile): Boolean {
        var result: Boolean? = null
        // The callback runs from the main looper, so result stays null until waitFor idles it.
        login(p) { result = it }
        waitFor("login") { result != null }
        // The !! holds because waitFor returns only once result has been set.
        return result!!
    }

    @Test
    fun autoLoginRestoresSettingsAndReconnectsTheSavedServiceOrEndsLoggedOut() {
        // Writes every setting this test checks, so the assertions below can see each value come
        // back through the view model.
        Storage(app).apply {
            savePlayerPref("external"); saveExternalPlayer("org.example.player"); saveHomePreview(false)
            saveSort("live", SortMode.NAME_DESC); saveSort("movie", SortMode.RATING); saveSort("series", SortMode.NEWEST)
            saveReadableChips(false); saveClassicUi(false); saveChannelsAsList(false); savePreviewInWindow(true)
            saveAdultLock(false); saveAdultPin("2468"); saveAdoptDisabled(true)
            // Stalker is only in the service list, and the Xtream line is only the last profile.
            // The assertions expect auto-login to reconnect the Xtream line and list it first.
            saveServices(listOf(stalker)); saveProfile(xtream); saveFavorites(xtream.id, setOf(2))
        }
        // Cleared first, so the later assertion proves the view model set it from storage.
        PreviewHandoff.adoptDisabled = false
        val vm = AppViewModel(app)
        vm.tryAutoLogin()
        // Logging in and loading channels finish separately, so the test waits for both.
        waitFor("auto-login and channels") { vm.status == AuthStatus.LOGGED_IN && vm.channelsReady }
        assertEquals("external", vm.playerPref); assertEquals("org.example.player", vm.externalPlayerPkg)
        assertFalse(vm.homePreviewEnabled || vm.readableChipsEnabled || vm.classicUi || vm.channelsAsList || vm.adultLock)
        assertTrue(vm.previewInWindow && PreviewHandoff.adoptDisabled)
        assertEquals(listOf(SortMode.NAME_DESC, SortMode.RATING, SortMode.NEWEST), listOf(vm.liveSort, vm.movieSort, vm.seriesSort))
        assertEquals("2468", vm.adultPin)
        // The saved profile is reconnected, listed first, with its favourites and channels.
        assertEquals(listOf(xtream.id, stalker.id), vm.services.map { it.id })
        assertEquals(xtream.id, vm.activeServiceId)
        assertEquals(setOf(2), vm.favorites)
        assertEquals(listOf(1, 2, 3, 4), vm.homeChannels.map { it.streamId })

        // The assertions below show logout drops the saved profile but keeps the service list. A
        // new view model's auto-login therefore ends LOGGED_OUT with two services and no api.
        vm.logout()
        val next = AppViewModel(app)
        next.tryAutoLogin()
        // UNKNOWN is the status until auto-login has decided.
        waitFor("auto-login without a profile") { next.status != AuthStatus.UNKNOWN }
        assertEquals(AuthStatus.LOGGED_OUT, next.status)
        assertFalse(next.hasApi)
        assertEquals(2, next.services.size)
    }

    @Test
    fun failedAndSupersededConnectsKeepTheWorkingSession() {
        val vm = AppViewModel(app)
        assertTrue(vm.connect(xtream))
        waitFor("channels") { vm.channelsReady }
        // Kept so that later checks can confirm by identity that failed connects leave the same
        // api object in place.
        val api = vm.api
        // A wrong password: the error shows, the previous session stays.
        assertFalse(vm.connect(XtreamProfile(panel.baseUrl, "demo", "wrong")))
        assertEquals("Invalid username or password.", vm.error)
        assertEquals(AuthStatus.LOGGED_IN, vm.status)
        // connectingId goes back to null once the failed attempt ends.
        assertTrue(vm.api === api && vm.homeChannels.size == 4 && vm.connectingId == null)
        // A connect overtaken by a newer one changes nothing.
        var first: Boolean? = null
        var second: Boolean? = null
        // Both logins start before the looper runs, so the second overtakes the first. Both report
        // false: the first was overtaken and the second account is expired. The original session
        // stays active.
        vm.login(stalker) { first = it }
        vm.login(XtreamProfile(panel.baseUrl, "old", "old")) { second = it }
        waitFor("both connects") { first != null && second != null }
        assertEquals(false, first)
        assertEquals(false, second)
        assertTrue(vm.api === api)
        assertEquals(xtream.id, vm.activeServiceId)
        // The error shown is the expired account's, not one from the overtaken Stalker attempt.
        assertTrue(vm.error!!.contains("Expired"))
    }

    @Test
    fun busyStalkerLineNamesTheOtherUsers() {
        val busy = StalkerProfile(portal.baseUrl, "00:1A:79:00:00:02")
        // An active user on the same portal. The assertion expects the error to name this device
        // and mark it as watching now.
        val user = ServiceUser(1, "firetv", "Stick", null, null, null, null, active = true, samePortal = true)
        val vm = AppViewModel(app)
        // Replaces the look-up the view model runs for a busy line, so the test controls which
        // other users are reported.
        vm.lookupServiceUsers = { listOf(user) }
        assertFalse(vm.connect(busy))
        assertTrue(vm.error!!, vm.error!!.contains("in use on another device") && vm.error!!.contains("Fire TV · Stick (watching now)"))
        // No session existed before, so a busy line leaves the view model logged out.
        assertEquals(AuthStatus.LOGGED_OUT, vm.status)
        // A failed look-up gives the portal's own message.
        vm.lookupServiceUsers = { null }
        assertFalse(vm.connect(busy))
        assertEquals("This line (00:1A:79:00:00:02) is in use on another device.", vm.error)
    }

    @Test
    fun servicesAndFavouritesAreKeptPerService() {
        val vm = AppViewModel(app)
        var changes = 0
        // Counts change notifications. Saving the same profile twice gives one entry and one
        // notification.
        vm.servicesChanged = { changes++ }
        vm.saveService(xtream); vm.saveService(xtream); vm.saveService(stalker)
        assertEquals(listOf(xtream.id, stalker.id), vm.services.map { it.id })
        assertEquals(2, changes)

        assertTrue(vm.connect(xtream))
        waitFor("channels") { vm.channelsReady }
        val (movie, series) = runBlocking { vm.api.movies().first() to vm.api.series().first() }
        // homeChannels[1] has stream id 2. The movie is a censored copy, so the later equality
        // check shows the whole stored object comes back.
        vm.toggleFavorite(vm.homeChannels[1]); vm.toggleMovieFavorite(movie.copy(censored = true)); vm.toggleSeriesFavorite(series)
        // Favourites are kept per service: the Stalker line shows empty sets, and switching back
        // brings the Xtream ones back.
        assertTrue(vm.connect(stalker))
        assertTrue(vm.favorites.isEmpty() && vm.movieFavorites.isEmpty() && vm.seriesFavorites.isEmpty())
        assertTrue(vm.connect(xtream))
        assertEquals(setOf(2), vm.favorites)
        assertEquals(listOf(2), vm.favoriteChannelList().map { it.streamId })
        assertEquals(listOf(movie.copy(censored = true)), vm.movieFavorites)
        assertTrue(vm.isSeriesFavorite(series.seriesId))

        // Update the Stalker entry, then remove the active service: that logs out.
        val moved = StalkerProfile(portal.baseUrl, "00:1A:79:00:00:09")
        // The Stalker entry is replaced by the moved one. Removing the active Xtream service then
        // logs out, and only the moved entry remains, in memory and in Storage.
        vm.updateService(stalker, moved)
        vm.removeService(xtream)
        assertEquals(listOf(moved.id), vm.services.map { it.id })
        assertEquals(listOf(moved.id), Storage(app).loadServices().map { it.id })
        assertEquals(AuthStatus.LOGGED_OUT, vm.status)
        assertFalse(vm.hasApi)
    }

    @Test
    fun adultLockHidesCategoriesUntilThePinAndRelocks() {
        val vm = AppViewModel(app)
        assertTrue(vm.connect(xtream))
        val cats = runBlocking { vm.api.liveCategories() }
        val adult = cats.single { it.name == "Adult XXX" }
        // Only the category whose name marks it as adult counts as locked.
        assertEquals(listOf(adult), cats.filter { vm.isLocked(it) })
        assertFalse(vm.unlockAdult("1234"))
        assertTrue(vm.isLocked(adult))
        // No PIN is saved in this test, and 0000 is the PIN that unlocks.
        assertTrue(vm.unlockAdult("0000"))
        assertFalse(vm.isLocked(adult))
        // Switching service relocks.
        assertTrue(vm.connect(stalker))
        assertTrue(vm.isLocked(adult))
        assertTrue(vm.unlockAdult("0000"))
        // The account's PIN: the same one keeps the session open, a new one relocks.
        vm.adoptAccountPin("0000")
        assertFalse(vm.isLocked(adult))
        vm.adoptAccountPin("9753")
        assertTrue(vm.isLocked(adult))
        assertFalse(vm.unlockAdult("0000"))
        assertTrue(vm.unlockAdult("9753"))
    }

    companion object {
        private lateinit var panel: XtreamPanel
        private lateinit var portal: StalkerPortal

        @BeforeClass @JvmStatic
        fun startStandIns() {
            // One panel and one portal serve every test in the class and are stopped after the
            // last one.
            panel = XtreamPanel().start()
            portal = StalkerPortal().start()
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            panel.stop(); portal.stop()
        }
    }
}
