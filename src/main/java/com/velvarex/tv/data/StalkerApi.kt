/*
 * Implements the shared backend contract over a Stalker portal. Every request goes through get,
 * which takes a session token under a lock, sends the call with box headers and the MAC cookie,
 * and unwraps the JSON "js" payload, shaking hands again once when the portal answers 401. The
 * first handshake that is not a 404 fixes the endpoint for all later calls. Catalogues page
 * through get_ordered_list and similar actions, the full live list and series episodes are cached
 * in memory, and playback URLs come from create_link. A private IO scope runs favourite priming
 * until dispose cancels it and shuts the HTTP client.
 */
package com.velvarex.tv.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Speaks the Stalker (MAG set-top box) middleware protocol behind the shared [IptvBackend]
 * contract: it shakes hands as a box with the profile's MAC and STB identity, keeps the session
 * token, and asks the portal for a stream link for each item's `cmd`.
 */
class StalkerApi(val profile: StalkerProfile) : IptvBackend {

    override val kind get() = BackendKind.STALKER

    private val client: OkHttpClient = newHttpClient()
    /**
     * A supervisor job, so one failed background load does not cancel the others; dispose cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mac = profile.normalisedMac

    /** The portal root the user typed, as scheme://host[:port]/path. */
    private val root: String = stalkerBaseFromLanding(
        profile.portal.trim().let { if ("://" in it) it else "http://$it" }
    ).let { (scheme, base) -> "$scheme://$base" }

    /** scheme://host[:port], against which relative artwork resolves. */
    private val origin: String = root.substringBefore('/', "") + "//" +
        root.substringAfter("://").substringBefore('/')

    /** The box identity presented to the portal: the profile's own, else derived from the MAC. */
    private val identity: StbIdentity = run {
        // Without a profile serial, the first 13 characters of the uppercase MD5 hex of the MAC,
        // so the same MAC always gives the same serial.
        val serial = profile.serial.ifEmpty { hex("MD5", mac).take(13) }
        // Defaults to the uppercase SHA-256 hex of the MAC; deviceId2 then copies whichever device
        // id was chosen.
        val deviceId = profile.deviceId.ifEmpty { hex("SHA-256", mac) }
        // The signature hashes the chosen serial followed by the MAC, so a serial from the profile
        // also changes the derived signature.
        StbIdentity(
            serial = serial,
            deviceId = deviceId,
            deviceId2 = profile.deviceId2.ifEmpty { deviceId },
            signature = profile.signature.ifEmpty { hex("SHA-256", serial + mac) },
        )
    }

    /** The STB identity this backend presented to its portal. */
    fun getPresentedIdentity(): StbIdentity = identity

    /**
     * Serialises session renewal, so concurrent calls that find the token expired share one
     * handshake and its result.
     */
    private val authLock = Mutex()
    /**
     * Null until both the handshake and the profile step succeed, and cleared at the start of each
     * renewal.
     */
    @Volatile private var token: String? = null
    /** The portal's API script, found by the first handshake. */
    @Volatile private var endpoint: String = ""

    /**
     * The last page list of a completed unfiltered pass; null until then and never cleared.
     */
    @Volatile private var allChannels: List<JSONObject>? = null
    /**
     * Series id to season-number map; only non-empty results are stored, so an empty load is
     * retried next time.
     */
    private val episodesCache = ConcurrentHashMap<Int, Map<Int, List<Episode>>>()

    // Search pages of the last search key (see SearchPages.kt).
    internal val searchCacheLock = Mutex()
    internal var searchCacheKey: String? = null
    internal val searchCache = HashMap<Int, List<JSONObject>>()
    internal var searchCacheTotal: Int? = null

    /** One page of a VOD listing under a video / season / episode id. */
    class VodPage(val items: List<JSONObject>, val total: Int, val pageSize: Int)

    // ---- protocol ----

    private suspend fun call(url: String, params: Map<String, String>, bearer: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            /**
             * The caller's params come first, then JsHttpRequest=1-xml, which every request
             * carries, the handshake included.
             */
            val b = url.toHttpUrl().newBuilder()
            params.forEach { (k, v) -> b.addQueryParameter(k, v) }
            b.addQueryParameter("JsHttpRequest", "1-xml")
            val req = Request.Builder().url(b.build()).apply {
                header("User-Agent", USER_AGENT)
                header("X-User-Agent", X_USER_AGENT)
                // The MAC cookie and both user agents go with every call. The bearer header is
                // added only when a token is given, so the handshake goes without one.
                header("Cookie", cookie())
                bearer?.let { header("Authorization", "Bearer $it") }
            }.build()
            try {
                // use closes the response, and a missing body reads as an empty string. The status
                // is returned unchecked for payload or session to judge.
                client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: SocketTimeoutException) {
                // Timeouts and other I/O failures become transient StalkerExceptions, with the
                // message passed through sanitizeError.
                throw StalkerException("Portal did not respond. Check your connection.", transient = true)
            } catch (e: IOException) {
                throw StalkerException("Network error: ${sanitizeError(e.message ?: "")}", transient = true)
            }
        }

    /**
     * The same cookie is sent with stream requests through streamHeaders.
     */
    private fun cookie() = "mac=$mac; stb_lang=en; timezone=UTC"

    /** The payload of a portal answer: what it wraps under "js", an object or an array. */
    private fun payload(answer: Pair<Int, String>): Any? {
        val (code, body) = answer
        // The checks run in order: 429, then 401 or 403, then any 5xx as transient, then any other
        // non-200 as a plain error. Example: a 404 gives "Portal returned HTTP 404." without the
        // transient flag.
        when {
            // The portal refuses a MAC whose line is already playing on another device.
            code == 429 -> throw StalkerException(
                "This line ($mac) is in use on another device.", rateLimited = true,
            )
            code == 401 || code == 403 -> throw StalkerException(
                "The portal refused this device ($mac).", authFailed = true,
            )
            code >= 500 -> throw StalkerException("Portal returned HTTP $code.", transient = true)
            code != 200 -> throw StalkerException("Portal returned HTTP $code.")
        }
        return try {
            // A missing "js" key or a JSON null gives null. A body that is not a JSON object
            // throws JSONException, which is reported as an unexpected response.
            JSONObject(body).opt("js").takeUnless { it == JSONObject.NULL }
        } catch (_: JSONException) {
            throw StalkerException("Unexpected response from portal.")
        }
    }

    /**
     * The session token: a handshake as a set-top box followed by its profile, done once and
     * again when a call finds [stale] refused.
     */
    private suspend fun session(stale: String? = null): String = authLock.withLock {
        // Returns the current token unless it is the one the caller saw refused. If another
        // coroutine has already renewed it, that newer token is reused without a new handshake.
        token?.takeIf { it != stale }?.let { return it }
        // Cleared first, so a failed handshake leaves no token behind and the next call starts
        // over.
        token = null
        val shake = mapOf("type" to "stb", "action" to "handshake", "token" to "", "prehash" to "0")
        // The API script sits at portal.php, or at server/load.php under a /stalker_portal root.
        val candidates = if (endpoint.isNotEmpty()) listOf(endpoint)
            else listOf("$root/portal.php", "$root/server/load.php")
        var js: JSONObject? = null
        for (url in candidates) {
            val answer = call(url, shake, null)
            // A 404 means no script at this path, so the next candidate is tried. Any other status
            // fixes the endpoint before payload checks it, so later handshakes try only that URL.
            if (answer.first == 404) continue
            endpoint = url
            js = payload(answer) as? JSONObject
            break
        }
        // Reached when every candidate answered 404. If a known endpoint now answers 404, endpoint
        // stays set and js stays null, so the empty-token check below reports a refused handshake
        // instead.
        if (endpoint.isEmpty()) throw StalkerException("No Stalker portal found at ${profile.portal.trim()}.")
        val t = js?.str("token").orEmpty()
        if (t.isEmpty()) throw StalkerException("The portal refused the handshake.", authFailed = true)
        // get_profile sends the box identity with the fresh token as bearer. The device counts as
        // accepted only when status is 0, and otherwise the portal's msg, if any, becomes the
        // error.
        val prof = payload(call(endpoint, mapOf(
            "type" to "stb", "action" to "get_profile", "hd" to "1", "stb_type" to STB_TYPE,
            "sn" to identity.serial, "device_id" to identity.deviceId,
            "device_id2" to identity.deviceId2, "signature" to identity.signature,
            "auth_second_step" to "1",
        ), t)) as? JSONObject
        if (prof == null || prof.intOr("status") != 0) {
            val why = prof?.str("msg").orEmpty().ifEmpty { "The portal does not accept this device ($mac)." }
            throw StalkerException(why, authFailed = true)
        }
        // Stored only after the profile step succeeds, so callers never receive a token the portal
        // has not accepted.
        token = t
        t
    }

    /** Calls the portal and returns its payload (object or array), renewing the session once. */
    suspend fun get(params: Map<String, String>): Any? {
        val t = session()
        val answer = call(endpoint, params, t)
        // Only 401 triggers a renewal; 403 and other errors go straight to payload and throw. The
        // retry passes the refused token as stale, and a second 401 is thrown by payload as an
        // auth failure.
        if (answer.first != 401) return payload(answer)
        // The portal dropped the session (expired or replaced): shake hands again once.
        return payload(call(endpoint, params, session(stale = t)))
    }

    /** The stream URL the portal creates for [cmd], without its player prefix ("ffmpeg …"). */
    private suspend fun createLink(type: String, cmd: String, extra: Map<String, String> = emptyMap()): String? {
        val js = get(mapOf("type" to type, "action" to "create_link", "cmd" to cmd) + extra) as? JSONObject
        return js?.str("cmd")?.trim()?.substringAfterLast(' ')?.takeIf { it.startsWith("http") }
    }

    /**
     * Same as createLink, but a missing link throws.
     */
    private suspend fun link(type: String, cmd: String, extra: Map<String, String> = emptyMap()): String =
        createLink(type, cmd, extra) ?: throw StalkerException("The portal has no stream for this item.")

    /**
     * A payload that is not an array gives an empty list, and a missing title becomes "Unnamed".
     */
    private fun categories(js: Any?): List<Category> =
        (js as? JSONArray)?.mapObjects { Category(it.str("id"), it.str("title", "Unnamed"), it.censored()) }.orEmpty()

    /**
     * Listing actions wrap their rows under "data"; any other shape gives an empty list.
     */
    private fun data(js: Any?): List<JSONObject> =
        (js as? JSONObject)?.optJSONArray("data")?.mapObjects { it }.orEmpty()

    // ---- account ----

    override suspend fun login(): AccountInfo {
        // A missing or non-object payload is treated as an empty object, so login still succeeds
        // with defaults.
        val info = get(mapOf("type" to "account_info", "action" to "get_main_info")) as? JSONObject ?: JSONObject()
        // Status, trial flag, connection counts and formats are fixed values. Only the username
        // and the expiry come from the portal, and the username falls back to the MAC.
        return AccountInfo(
            username = info.str("mac", mac),
            status = "Active",
            isTrial = false,
            activeConnections = 0,
            maxConnections = 1,
            expiryMillis = info.str("end_date").takeIf { it.isNotBlank() }?.let {
                // end_date is read as UTC, and a date that fails to parse leaves the expiry null
                // rather than failing login.
                runCatching { utc("yyyy-MM-dd HH:mm:ss").parse(it)?.time }.getOrNull()
            },
            allowedFormats = listOf("ts"),
        )
    }

    // ---- live ----

    override suspend fun liveCategories() = categories(get(mapOf("type" to "itv", "action" to "get_genres")))

    /**
     * No category means the full list, which goes through the cached flow. A category is fetched
     * fresh each time and never cached. lastOrNull keeps the final emission, or an empty list if
     * there was none.
     */
    override suspend fun liveChannels(categoryId: String?): List<LiveChannel> =
        if (categoryId.isNullOrEmpty()) liveChannelsFlow().lastOrNull().orEmpty()
        else LiveChannelsFlow(flow { collectLiveOrdered(this@StalkerApi, categoryId, MAX_LIVE) }, origin)
            .lastOrNull().orEmpty()

    /** All channels page by page; once a pass completes, later calls replay it from memory. */
    override fun liveChannelsFlow(): Flow<List<LiveChannel>> {
        // Replays the cached list as a single emission without calling the portal.
        allChannels?.let { return AllChannelsCachedFlow(flowOf(it), origin) }
        val rows = flow {
            var last: List<JSONObject> = emptyList()
            // Records each emitted page list so that the final one can be cached.
            FlowCollector<List<JSONObject>> { last = it; emit(it) }.collectLiveOrdered(this@StalkerApi, null, MAX_LIVE)
            // Runs only after the pass finishes normally. A cancelled or failed collection, or an
            // empty result, leaves the cache unset.
            if (last.isNotEmpty()) allChannels = last
        }
        return LiveChannelStreamFlow(rows, origin)
    }

    override suspend fun shortEpg(channel: LiveChannel, limit: Int): List<EpgEntry> {
        // limit is sent as size, and a payload that is not an array gives no entries.
        val js = get(mapOf("type" to "itv", "action" to "get_short_epg",
            "ch_id" to channel.streamId.toString(), "size" to limit.toString()))
        return (js as? JSONArray)?.mapObjects { EpgEntry.fromStalker(it) }.orEmpty()
    }

    /** Aired programmes the portal keeps in its archive, over the channel's archive days (at most 7). */
    override suspend fun archiveEpg(channel: LiveChannel): List<EpgEntry> {
        if (!channel.tvArchive) return emptyList()
        val now = System.currentTimeMillis()
        val out = ArrayList<EpgEntry>()
        // Walks from the oldest day to today. Example: archiveDuration 3 gives days 2, 1, 0, and 0
        // or less is raised to 1, so only today is read.
        for (day in channel.archiveDuration.coerceIn(1, 7) - 1 downTo 0) {
            // Each date is formatted in UTC, counting whole days of DAY_MS back from now.
            val date = utc("yyyy-MM-dd").format(Date(now - day * DAY_MS))
            var p = 1
            while (true) {
                val js = get(mapOf("type" to "epg", "action" to "get_simple_data_table",
                    "ch_id" to channel.streamId.toString(), "date" to date, "p" to p.toString()))
                val rows = data(js)
                // Only rows marked as archived are kept, but every row counts toward paging.
                rows.filter { it.intOr("mark_archive") == 1 }.mapTo(out) { EpgEntry.fromStalker(it) }
                // A payload that is not an object ends this day's paging.
                val obj = js as? JSONObject ?: break
                // Stops on an empty page or once p pages cover total_items. Example: with 10 per
                // page and a total of 25, paging goes on after p 1 and 2 and stops at p 3, since
                // 30 >= 25.
                if (rows.isEmpty() || p * obj.intOr("max_page_items", rows.size) >= obj.intOr("total_items")) break
                p++
            }
        }
        return out
    }

    override suspend fun catchupUrl(channel: LiveChannel, programme: EpgEntry): String? {
        // Returns null rather than throwing when the programme has no start time, the channel has
        // no archive, or the portal gives no http link.
        val start = programme.startTimestamp ?: return null
        if (!channel.tvArchive) return null
        return createLink("tv_archive", channel.cmd, mapOf("ch_id" to channel.streamId.toString(),
            "start" to start.toString(), "duration" to programme.durationMinutes.toString()))
    }

    // ---- VOD and series ----

    override suspend fun vodCategories() = categories(get(mapOf("type" to "vod", "action" to "get_categories")))
    override suspend fun seriesCategories() = categories(get(mapOf("type" to "series", "action" to "get_categories")))

    /** One page sorted by the portal; the sort direction goes with it. */
    private suspend fun <T> orderedPage(type: String, categoryId: String?, page: Int, sort: SortMode, map: (JSONObject) -> T): PageResult<T> {
        // A null category asks for "*", and the sort field and direction both come from the
        // SortMode.
        val js = get(mapOf("type" to type, "action" to "get_ordered_list", "category" to (categoryId ?: "*"),
            "sortby" to sort.stalkerSortBy, "order" to if (sort.stalkerDescending) "desc" else "asc", "p" to page.toString()))
        val items = data(js).map(map)
        val obj = js as? JSONObject
        val total = obj?.str("total_items")?.toIntOrNull()
        // The page size falls back to this page's item count when the portal omits max_page_items.
        val per = obj?.intOr("max_page_items", items.size) ?: items.size
        // hasMore needs a non-empty page and either no total or fewer items seen than the total.
        // Example: page 2 with 14 per page and a total of 30 gives 28 < 30, so more remains.
        return PageResult(items, total, hasMore = items.isNotEmpty() && (total == null || page * per < total))
    }

    override suspend fun moviePage(categoryId: String?, page: Int, sort: SortMode) =
        orderedPage("vod", categoryId, page, sort) { Movie.fromStalker(it, origin) }

    override suspend fun seriesPage(categoryId: String?, page: Int, sort: SortMode) =
        orderedPage("series", categoryId, page, sort) { Series.fromStalker(it, origin) }

    /**
     * Collects the whole flow and keeps only its final emission.
     */
    override suspend fun movies(categoryId: String?) = moviesFlow(categoryId).lastOrNull().orEmpty()
    override fun moviesFlow(categoryId: String?): Flow<List<Movie>> =
        MoviesFlow(flow { orderedListFlow(this, categoryId, MAX_VOD, "vod") }, origin)

    override suspend fun series(categoryId: String?) = seriesFlow(categoryId).lastOrNull().orEmpty()
    /**
     * The same paging as moviesFlow, with type series, mapped through SeriesFlowMapped.
     */
    override fun seriesFlow(categoryId: String?): Flow<List<Series>> =
        SeriesFlowMapped(flow { orderedListFlow(this, categoryId, MAX_VOD, "series") }, origin)

    suspend fun vodPage(movieId: String, seasonId: String, episodeId: String, page: Int): VodPage {
        val js = get(mapOf("type" to "vod", "action" to "get_ordered_list", "movie_id" to movieId,
            "season_id" to seasonId, "episode_id" to episodeId, "p" to page.toString()))
        val items = data(js)
        val obj = js as? JSONObject
        // A missing total or page size falls back to this page's item count, so a portal that
        // omits both is treated as having a single page.
        return VodPage(items, obj?.intOr("total_items", items.size) ?: items.size, obj?.intOr("max_page_items", items.size) ?: items.size)
    }

    /** Every item under [videoId] / [seasonId]: the first page, then the others four at a time. */
    suspend fun vodList(videoId: String, seasonId: String): List<JSONObject> {
        // Episode id "0" lists everything under the video or season. Page 1 supplies the total and
        // the page size.
        val first = vodPage(videoId, seasonId, "0", 1)
        // A page size of zero or less cannot give a page count, so only page 1 is returned.
        if (first.items.isEmpty() || first.pageSize <= 0) return first.items
        // Ceiling division. Example: a total of 45 with a page size of 14 gives (45 + 13) / 14 = 4
        // pages, leaving pages 2 to 4. With a single page the range 2..1 is empty.
        val pages = (first.total + first.pageSize - 1) / first.pageSize
        // Batches of four run one after another, with the pages inside a batch fetched
        // concurrently. flatMap keeps page order, and a failed page fails the whole list.
        val rest = coroutineScope {
            (2..pages).chunked(4).flatMap { vodBatch(it, this@StalkerApi, videoId, seasonId, "0") }
        }
        return first.items + rest.flatMap { it.items }
    }

    /** A season's number: its season_number, else the first number in its name. */
    fun seasonNumber(season: JSONObject): Int? =
        season.str("season_number").toIntOrNull() ?: Regex("\\d+").find(season.str("name"))?.value?.toIntOrNull()

    /**
     * Served from the cache when present; otherwise loaded, and cached only if non-empty.
     */
    override suspend fun seriesEpisodes(series: Series): Map<Int, List<Episode>> =
        episodesCache[series.seriesId] ?: loadEpisodes(series).also {
            if (it.isNotEmpty()) episodesCache[series.seriesId] = it
        }

    /**
     * Three layouts: an item listing its episode numbers (played by its own cmd with a series
     * index), a video with seasons, episodes and files (plex model), or a series-module item whose
     * episode files each carry their own cmd.
     */
    private suspend fun loadEpisodes(series: Series): Map<Int, List<Episode>> {
        // First layout: each listed number becomes an episode of season 1, played through the
        // item's own cmd.
        if (series.episodeNumbers.isNotEmpty()) return mapOf(1 to series.episodeNumbers.map {
            Episode.fromStalker(series.cmd, it, 1, poster = series.poster)
        }.sortedWith(episodeNumOrder))
        val id = series.seriesId.toString()
        // Second layout: the video's children are seasons, and their episodes load four seasons at
        // a time.
        val seasons = vodList(id, "0")
        if (seasons.isNotEmpty()) return coroutineScope {
            // withIndex before chunked keeps each season's position in the whole list for
            // unnumbered seasons. toMap lets a later season with the same number replace an
            // earlier one.
            seasons.withIndex().chunked(4).flatMap { seriesEpisodesChunk(it, this@StalkerApi, id) }
        }.toMap()
        // Third layout: pages through the series listing until a page is empty or total_items rows
        // have been gathered.
        val files = ArrayList<JSONObject>()
        var p = 1
        while (true) {
            val js = get(mapOf("type" to "series", "action" to "get_ordered_list", "movie_id" to id, "p" to p.toString()))
            val rows = data(js)
            files += rows
            if (rows.isEmpty() || files.size >= ((js as? JSONObject)?.intOr("total_items") ?: 0)) break
            p++
        }
        // Files without season_number go to season 1. toSortedMap orders seasons ascending, and
        // each file keeps its own cmd for playback.
        return files.groupBy { it.intOr("season_number", 1) }.toSortedMap().mapValues { (season, eps) ->
            eps.map { Episode.fromStalkerFile(it.str("cmd"), it.intOr("series_number"), season, it.str("name")) }
                .sortedWith(episodeNumOrder)
        }
    }

    // ---- streams ----

    override suspend fun liveUrl(channel: LiveChannel) = link("itv", channel.cmd)
    override suspend fun movieUrl(movie: Movie) = link("vod", movie.cmd)

    override suspend fun episodeUrl(series: Series, episode: Episode): String = when {
        // Plex model: the episode's first file holds the cmd.
        episode.episodeId.isNotEmpty() -> {
            val file = vodPage(episode.videoId, episode.seasonId, episode.episodeId, 1).items.firstOrNull()
                ?: throw StalkerException("The portal has no file for this episode.")
            link("vod", file.str("cmd"))
        }
        // Items that list episode numbers play through the item's cmd, with the episode index sent
        // as the series parameter.
        episode.seriesIdx != null -> link("vod", episode.cmd, mapOf("series" to episode.seriesIdx.toString()))
        else -> link("vod", episode.cmd)
    }

    /**
     * Players fetching the stream send the same user agents and MAC cookie as the API calls.
     */
    override fun streamHeaders(): Map<String, String> =
        mapOf("User-Agent" to USER_AGENT, "X-User-Agent" to X_USER_AGENT, "Cookie" to cookie())

    // ---- search ----

    /** One page of a portal search, through the per-search page cache. */
    suspend fun searchPage(type: String, categoryId: String?, term: String, page: Int): Pair<List<JSONObject>, Int?> =
        fetchSearchPage(term, type, categoryId, page)

    /**
     * Runs the search flow with a cap of 120 results and keeps its last emission.
     */
    override suspend fun searchMovies(term: String, categoryId: String?) =
        searchMoviesFlow(term, 120, categoryId).lastOrNull().orEmpty()

    override suspend fun searchSeries(term: String, categoryId: String?) =
        searchSeriesFlow(term, 120, categoryId).lastOrNull().orEmpty()

    override fun searchMoviesFlow(term: String, limit: Int, categoryId: String?): Flow<List<Movie>> =
        SearchMoviesMappedFlow(flow { searchOrderedFlow(this, term, limit, "vod", categoryId) }, origin)

    override fun searchSeriesFlow(term: String, limit: Int, categoryId: String?): Flow<List<Series>> =
        flow { searchOrderedFlow(this, term, limit, "series", categoryId) }.toSeries(origin)

    /** Loads the favourite series' episodes ahead, so their detail opens without waiting. */
    override fun primeSeriesFavorites(favorites: List<Series>) {
        // Takes only the first PRIME_MAX favourites, one after another. Each failure is swallowed
        // so the rest still load, and results land in episodesCache.
        scope.launch { favorites.take(PRIME_MAX).forEach { runCatching { seriesEpisodes(it) } } }
    }

    override fun dispose() {
        // Stops any priming still running before the HTTP client is shut down.
        scope.cancel()
        shutdownClient(client, "stalker-dispose")
    }

    companion object {
        private const val STB_TYPE = "MAG250"
        private const val USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
        /**
         * Names the same box type that the profile step sends as stb_type.
         */
        private const val X_USER_AGENT = "Model: $STB_TYPE; Link: Ethernet"
        /**
         * Caps passed to the ordered listing helpers for the live and VOD catalogues.
         */
        private const val MAX_LIVE = 30000
        private const val MAX_VOD = 50000
        private const val PRIME_MAX = 4
        private const val DAY_MS = 86_400_000L

        /**
         * The digest of the string's bytes, written as two uppercase hex digits per byte, so MD5
         * gives 32 characters and SHA-256 gives 64.
         */
        private fun hex(algorithm: String, s: String): String =
            MessageDigest.getInstance(algorithm).digest(s.toByteArray()).joinToString("") { "%02X".format(it) }

        /**
         * Builds a new formatter on each call, so no SimpleDateFormat instance (which is not
         * thread-safe) is shared between coroutines.
         */
        private fun utc(pattern: String) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}

fun stalkerBaseFromLanding(landed: String): Pair<String, String> {
    val url = landed.toHttpUrl()
    val scheme = if (url.scheme == "https") "https" else "http"
    val authority =
        buildString {
            append(url.host.lowercase())
            if (url.port != HttpUrl.defaultPort(url.scheme)) append(":${url.port}")
        }
    // Trailing slashes and landing pages are stripped down to the portal root.
    val path =
        url.encodedPath
            .replace(Regex("/+$"), "")
            .replace(Regex("/(index\\.html|portal\\.php)$"), "")
            .replace(Regex("/c$"), "") // entered ".../portal/c/" — strip to portal root
            .replace(Regex("/+$"), "")
    return scheme to "$authority$path"
}
