/*
 * Exercises XtreamApi end to end against one XtreamPanel server shared by the whole class: the
 * companion starts it before the first test and stops it after the last, and each test builds
 * fresh XtreamApi instances aimed at its baseUrl. The tests cover login outcomes, live categories
 * and channels, short and archive EPG with catch-up URLs, paged and sorted movie and series
 * listings, and name search. Stream URLs are also fetched over HTTP to confirm the panel serves
 * them. Failures are expected as BackendException, and their messages are compared word for word.
 */
package com.velvarex.tv.data

import com.velvarex.stubs.XtreamPanel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    companion object {
        /**
         * Kept in the companion so one server serves every test. It is lateinit because it is only
         * assigned in up(), and reading it earlier throws.
         */
        lateinit var panel: XtreamPanel
        @BeforeClass @JvmStatic fun up() { panel = XtreamPanel().start() }
        @AfterClass @JvmStatic fun down() = panel.stop()
    }

    /**
     * pass defaults to user, so api("old") logs in as old/old. path is appended to the base URL,
     * which lets a test aim at a route the panel does not serve.
     */
    private fun api(user: String = "demo", pass: String = user, path: String = "") =
        XtreamApi(XtreamProfile(panel.baseUrl + path, user, pass))

    /**
     * Runs the suspending block, asserts that it threw a BackendException and returns that
     * exception's message. If the block succeeds, exceptionOrNull gives null, the is-check is
     * false and the assertion fails the test.
     */
    private fun failure(block: suspend () -> Unit): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull().also { assertTrue(it is BackendException) }?.message

    /** GETs a stream URL and returns its HTTP status. */
    private fun status(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code }

    @Test
    fun loginAcceptsActiveAccountAndRefusesBadOrExpired() = runBlocking {
        val info = api().login()
        assertEquals("demo", info.username)
        assertEquals(4102444800000L, info.expiryMillis)
        assertEquals("Invalid username or password.", failure { api("demo", "wrong").login() })
        assertEquals("Account is Expired.", failure { api("old").login() })
        // The unknown path makes the panel answer 404, which login reports with the status code
        // rather than as a refused account.
        assertEquals("Server returned HTTP 404.", failure { api(path = "/nowhere").login() })
    }

    @Test
    fun liveCategoriesChannelsAndFlow() = runBlocking {
        val x = api()
        assertEquals(listOf("News", "Nature", "Adult XXX"), x.liveCategories().map { it.name })
        // isAdultEntry is judged from the category name alone, and only the third name is flagged.
        assertEquals(listOf(false, false, true), x.liveCategories().map { isAdultEntry(it.name) })
        // Ocean TV lists News as a second category.
        assertEquals(listOf("World News 24", "Ocean TV"), x.liveChannels("1").map { it.name })
        assertEquals(listOf("WorldNews24.demo", "OceanTV.demo"), x.liveChannels("1").map { it.epgChannelId })
        val flowed = api().liveChannelsFlow().toList()
        // Only the flow's final emission is checked: it must hold all four channels and equal the
        // one-shot liveChannels() result.
        assertEquals(4, flowed.last().size)
        assertEquals(flowed.last(), x.liveChannels())
    }

    @Test
    fun epgArchiveAndCatchup() = runBlocking {
        val x = api()
        val news = x.liveChannels().first { it.tvArchive }
        // Epoch seconds, because the EPG timestamps and isLiveAt are compared in seconds here.
        val now = System.currentTimeMillis() / 1000
        val short = x.shortEpg(news, 2)
        assertEquals(2, short.size)
        // The first short-EPG entry must be airing now, so any of the four rotating titles is
        // accepted.
        assertTrue(short[0].isLiveAt(now))
        assertTrue(short[0].title in listOf("Headlines", "World Report", "Business Hour", "Weather Watch"))
        assertEquals("${short[0].title} on World News 24.", short[0].description)
        val past = x.archiveEpg(news)
        // Every archive entry must already have ended. stopTimestamp must be set on each one, or
        // the !! throws.
        assertTrue(past.size >= 47 && past.all { it.stopTimestamp!! <= now })
        val url = x.catchupUrl(news, past.last())!!
        // The URL is built from the user, the password, a fixed 60, the entry's catchupStart and
        // the channel's stream id.
        assertEquals("${panel.baseUrl}/timeshift/demo/demo/60/${past.last().catchupStart}/${news.streamId}.m3u8", url)
        assertEquals(200, status(url))
        // A URL is still built for a category-2 channel, but the panel has no archive for it and
        // answers 404.
        assertEquals(404, status(x.catchupUrl(x.liveChannels("2")[0], past.last())!!))
    }

    @Test
    fun moviePageSortsAndFiltersAndSeriesEpisodes() = runBlocking {
        val x = api()
        val page = x.moviePage(null, page = 1, sort = SortMode.RATING)
        // RATING puts the best-rated movie first, and all five fit on page 1. total counts every
        // match, not just this page, so page 2 below comes back empty.
        assertEquals(listOf("Arctic Journey", "Ocean Depths", "Broken Bridge", "Night Club XXX", "The Missing Reel"), page.items.map { it.name })
        assertEquals(5, page.total)
        assertEquals(emptyList<Movie>(), x.moviePage(null, page = 2).items)
        // Category "10" holds only two of the movies, here in NEWEST order.
        assertEquals(listOf("Arctic Journey", "Ocean Depths"), x.moviePage("10", 1, SortMode.NEWEST).items.map { it.name })
        val series = x.seriesPage(page = 1, sort = SortMode.NAME_ASC).items
        assertEquals(listOf("City Lights", "Ocean Life"), series.map { it.name })
        val eps = x.seriesEpisodes(series[1])
        // Episodes are grouped by season number, and each season keeps the panel's episode order.
        assertEquals(mapOf(1 to listOf("Tide Pools", "Kelp Forests"), 2 to listOf("The Abyss")), eps.mapValues { e -> e.value.map { it.title } })
        assertEquals(listOf(1, 2), eps.getValue(1).map { it.episodeNum })
    }

    @Test
    fun streamUrlsReachTheirStreams() = runBlocking {
        val x = api()
        val movies = x.movies()
        val ocean = x.series().first { it.name == "Ocean Life" }
        val episode = x.seriesEpisodes(ocean).getValue(2)[0]
        assertEquals("${panel.baseUrl}/live/demo/demo/2.m3u8", x.liveUrl(x.liveChannels()[1]))
        assertEquals("${panel.baseUrl}/movie/demo/demo/102.mkv", x.movieUrl(movies[1]))
        assertEquals("${panel.baseUrl}/series/demo/demo/201201.mp4", x.episodeUrl(ocean, episode))
        listOf(x.liveUrl(x.liveChannels()[1]), x.movieUrl(movies[1]), x.episodeUrl(ocean, episode)).forEach { assertEquals(200, status(it)) }
        // The Missing Reel still gets a URL, but the panel serves no file for it, so the request
        // returns 404.
        assertEquals(404, status(x.movieUrl(movies.first { it.name == "The Missing Reel" })))
    }

    @Test
    fun searchMatchesMoviesAndSeriesByName() = runBlocking {
        val x = api()
        assertEquals(listOf("Ocean Depths"), x.searchMovies("ocean").map { it.name })
        // The match ignores case, and the series search flow emits a single list here.
        assertEquals(listOf("Ocean Life"), x.searchSeriesFlow("OCEAN").toList().single().map { it.name })
        // The categoryId filter drops Ocean Depths because it is not in category 11.
        assertEquals(emptyList<Movie>(), x.searchMovies("ocean", categoryId = "11"))
    }
}
