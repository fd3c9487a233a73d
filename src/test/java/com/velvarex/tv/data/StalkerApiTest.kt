package com.velvarex.tv.data

import com.velvarex.stubs.StalkerPortal
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StalkerApiTest {
    companion object {
        lateinit var portal: StalkerPortal
        @BeforeClass @JvmStatic fun up() { portal = StalkerPortal().start() }
        @AfterClass @JvmStatic fun down() = portal.stop()
    }

    private fun api(mac: String = "00:1a:79:00:00:01", path: String = "/c/") =
        StalkerApi(StalkerProfile(portal.baseUrl + path, mac))

    private fun refusal(block: suspend () -> Unit): StalkerException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as StalkerException

    /** GETs a stream URL with the given headers and returns its HTTP status. */
    private fun status(url: String, headers: Map<String, String>) = OkHttpClient().newCall(
        Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    ).execute().use { it.code }

    private fun plays(s: StalkerApi, url: String) = assertEquals(200, status(url, s.streamHeaders()))

    @Test
    fun connectAccountIdentityAndRefusals() = runBlocking {
        val s = api()
        val info = s.login()
        assertEquals("00:1A:79:00:00:01", info.username)
        assertEquals(1924991999000L, info.expiryMillis)
        // The derived identity is what the portal saw, and it is stable for one MAC.
        val id = s.getPresentedIdentity()
        assertEquals(id, api().getPresentedIdentity())
        assertEquals(id.serial, portal.calls.last { it["action"] == "get_profile" }["sn"])
        val own = StbIdentity("SN1", "D1", "D2", "SIG")
        assertEquals(own, StalkerApi(StalkerProfile(portal.baseUrl, "00:1A:79:00:00:01").withIdentity(own)).getPresentedIdentity())
        // A dropped session is renewed by a new handshake.
        portal.dropSessions()
        assertEquals(3, s.liveCategories().size)

        val busy = refusal { api("00:1A:79:00:00:02").login() }
        assertTrue(busy.rateLimited && busy.busy)
        val unknown = refusal { api("00:1A:79:00:00:99").login() }
        assertTrue(unknown.authFailed && !unknown.rateLimited)
        val lost = refusal { api(path = "/nowhere/").login() }
        assertFalse(lost.rateLimited || lost.authFailed || lost.transient)
    }

    @Test
    fun liveCategoriesChannelsAndFlow() = runBlocking {
        val s = api()
        val genres = s.liveCategories()
        assertEquals(listOf("News", "Sports", "Adult"), genres.map { it.name })
        assertEquals(listOf(false, false, true), genres.map { it.censored })
        assertEquals(listOf("Sport One", "Sport Two"), s.liveChannels("2").map { it.name })
        assertEquals(listOf("SportOne.demo", "SportTwo.demo"), s.liveChannels("2").map { it.epgChannelId })
        // Four channels a page: the flow shows the first page, then all six.
        val flowed = s.liveChannelsFlow().toList()
        assertEquals(listOf(4, 6), flowed.map { it.size })
        val before = portal.calls.size
        assertEquals(flowed.last(), s.liveChannels())
        assertEquals(before, portal.calls.size)
        plays(s, s.liveUrl(flowed.last().first()))
        assertEquals(403, status(s.liveUrl(flowed.last().first()), emptyMap()))
    }

    @Test
    fun epgArchiveAndCatchup() = runBlocking {
        val s = api()
        val (news, city) = s.liveChannels("1")
        assertTrue(news.tvArchive && !city.tvArchive)
        val now = System.currentTimeMillis() / 1000
        val short = s.shortEpg(news, 2)
        assertEquals(2, short.size)
        assertTrue(short[0].isLiveAt(now))
        assertEquals(short[0].stopTimestamp, short[1].startTimestamp)
        val archive = s.archiveEpg(news)
        assertTrue(archive.size >= 24 && archive.all { it.stopTimestamp!! <= now })
        plays(s, s.catchupUrl(news, archive.last())!!)
        assertNull(s.catchupUrl(city, archive.last()))
        assertTrue(s.archiveEpg(city).isEmpty())
    }

    @Test
    fun moviesPagesSortsAndFlow() = runBlocking {
        val s = api()
        assertEquals(listOf("Action", "Drama"), s.vodCategories().map { it.name })
        val best = s.moviePage(page = 1, sort = SortMode.RATING)
        assertEquals(listOf("Blue Signal", "Quiet Rooms", "Iron Harbor", "Crown of Iron"), best.items.map { it.name })
        assertEquals(6, best.total)
        assertTrue(best.hasMore)
        val rest = s.moviePage(page = 2, sort = SortMode.RATING)
        assertEquals(listOf("Desert Run", "Autumn Letters"), rest.items.map { it.name })
        assertFalse(rest.hasMore)
        assertEquals(listOf("Autumn Letters", "Quiet Rooms"), s.moviePage("11", 1, SortMode.OLDEST).items.map { it.name })
        assertEquals(listOf(4, 6), s.moviesFlow().toList().map { it.size })
        assertEquals(listOf("Blue Signal", "Crown of Iron", "Desert Run", "Iron Harbor"), s.movies("10").map { it.name })
        plays(s, s.movieUrl(best.items.first()))
    }

    @Test
    fun seriesAndEpisodesInEachStyle() = runBlocking {
        val s = api()
        assertEquals(listOf("Crime", "Sci-Fi"), s.seriesCategories().map { it.name })
        val page = s.seriesPage(page = 1, sort = SortMode.NEWEST)
        assertEquals(listOf("Night Orbit", "Iron Coast", "Harbor Lights"), page.items.map { it.name })
        assertEquals(page.items.map { it.name }.sorted(), s.seriesFlow().toList().last().map { it.name })
        val (orbit, coast, harbor) = page.items
        val titles = { show: Series -> runBlocking { s.seriesEpisodes(show).mapValues { (_, e) -> e.map { it.title } } } }
        // Episode numbers on the item, played by its cmd with a series index.
        assertEquals(mapOf(1 to listOf("Episode 1", "Episode 2", "Episode 3")), titles(harbor))
        // Series-module files, each with its own cmd.
        assertEquals(mapOf(1 to listOf("Pilot", "Storm"), 2 to listOf("Return")), titles(coast))
        // Plex model: seasons, episodes (two pages for season 1), files.
        assertEquals(mapOf(1 to listOf("Launch", "Drift", "Signal", "Silence", "Debris"), 2 to listOf("Landing")), titles(orbit))
        for (show in page.items) plays(s, s.episodeUrl(show, s.seriesEpisodes(show).values.last().last()))
    }

    @Test
    fun searchAndItsFlows() = runBlocking {
        val s = api()
        assertEquals(listOf("Iron Harbor", "Crown of Iron"), s.searchMovies("iron").map { it.name })
        assertEquals(listOf("Iron Coast"), s.searchSeriesFlow("iron").toList().last().map { it.name })
        // No title holds "iron 71": the search retries with the shorter phrase "iron" (ranked by the full phrase).
        val before = portal.calls.size
        assertEquals(listOf("Crown of Iron", "Iron Harbor"), s.searchMoviesFlow("iron 71").toList().last().map { it.name })
        assertEquals(listOf("iron 71", "iron"), portal.calls.drop(before).mapNotNull { it["search"] }.distinct())
        // The page cache answers a repeated search.
        val again = portal.calls.size
        assertEquals(listOf("Crown of Iron"), s.searchMovies("crown").map { it.name })
        s.searchMovies("crown")
        assertEquals(again + 1, portal.calls.size)
    }
}
