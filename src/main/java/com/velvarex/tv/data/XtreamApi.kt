/*
 * Adapts one Xtream profile to the IptvBackend interface by building credentialed player_api.php
 * query URLs and credentialed stream path URLs from the profile's base URL. List calls parse JSON
 * into model objects, and unexpected response shapes mostly come back as empty results rather than
 * errors. The full live channel list is fetched once, either whole or as a growing stream of
 * batches, and then kept in liveCache for later category filtering. Movie and series pages are
 * single capped fetches that are sorted locally.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Speaks the Xtream Codes `player_api.php` protocol behind the shared [IptvBackend] contract.
 */
class XtreamApi(val profile: XtreamProfile) : IptvBackend {
 
    override val kind get() = BackendKind.XTREAM

    /**
     * Holds only a non-empty result, so an empty fetch is retried on the next call. There is no
     * lock, so two concurrent first callers may both fetch, and the last write wins.
     */
    @Volatile
    private var liveCache: List<LiveChannel>? = null
 
    override fun dispose() {
        // Shutdown is best-effort and runs on its own daemon thread, so dispose returns without
        // waiting for it.
        shutdownClient(client, "xtream-dispose")
    }
 
    /**
     * Created at construction and owned by this instance; dispose hands it to shutdownClient, so
     * no calls should be made after dispose.
     */
    private val client: OkHttpClient = newHttpClient()
    private val jsonHeaders = mapOf("User-Agent" to "VelvaRex/1.0", "Accept" to "application/json")
 
    /**
     * Credentials come first, then params in map order, e.g. {action=get_live_categories} gives
     * base/player_api.php?username=…&password=…&action=get_live_categories. toHttpUrl throws if
     * baseUrl is not a valid http or https URL.
     */
    private fun apiUrl(params: Map<String, String>): String {
        val b = (profile.baseUrl + "/player_api.php").toHttpUrl().newBuilder()
            .addQueryParameter("username", profile.username)
            .addQueryParameter("password", profile.password)
        params.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build().toString()
    }
 
    /** Fetches and parses a player_api action, tolerating the host returning an object or array. */
    private suspend fun get(params: Map<String, String>): Any {
        val raw = getText(client, apiUrl(params), jsonHeaders)
        return try {
            // Only the first non-whitespace character picks the parser, so any body not starting
            // with "[" is parsed as an object.
            if (raw.trimStart().startsWith("[")) JSONArray(raw) else JSONObject(raw)
        } catch (_: JSONException) {
            // Only parse failures are rewrapped here; errors raised by getText propagate
            // unchanged.
            throw BackendException("Unexpected response from server.")
        }
    }
 
    override suspend fun login(): AccountInfo {
        // Calling with no action returns the account object; an array response is treated as
        // invalid.
        val obj = get(emptyMap()) as? JSONObject ?: throw BackendException("Invalid server response.")
        val auth = obj.optJSONObject("user_info")?.str("auth")
        // A missing user_info object gives null, which fails the "1" check just like a rejected
        // login.
        if (auth != "1") throw BackendException("Invalid username or password.")
        val account = AccountInfo.fromJson(obj)
        if (!account.isActive) throw BackendException("Account is ${account.status}.")
        return account
    }
 
    /**
     * Returns an empty list if the server sends an object instead of an array.
     */
    override suspend fun liveCategories() = mapList(get(mapOf("action" to "get_live_categories"))) { Category.fromJson(it) }
    override suspend fun liveChannels(categoryId: String?): List<LiveChannel> {
        // The full channel list is fetched once and cached; category views filter the cache.
        // The raw payload is capped at source (LIVE_CAP objects).
        val all = liveCache ?: run {
            val parsed = client.getJsonObjects(
                apiUrl(mapOf("action" to "get_live_streams")), jsonHeaders, LIVE_CAP,
            ).map { LiveChannel.fromJson(it) }
            if (parsed.isNotEmpty()) liveCache = parsed
            parsed
        }
        // Both null and "" mean all channels, unlike movies and series, where "" is still sent as
        // category_id.
        return if (categoryId.isNullOrEmpty()) all else all.filter { it.inCategory(categoryId) }
    }

    override fun liveChannelsFlow(): Flow<List<LiveChannel>> {
        // A warm cache skips the network and emits the cached list once.
        liveCache?.let { return flowOf(it) }
        return flow {
            // Each batch is appended to acc and a copy is emitted, so lists already handed
            // downstream do not change as later batches arrive. The whole flow runs on
            // Dispatchers.IO.
            val acc = ArrayList<LiveChannel>()
            client.streamJsonObjectsDelta(
                apiUrl(mapOf("action" to "get_live_streams")),
                jsonHeaders,
                LIVE_CAP,
                LIVE_FIRST_BATCH,
            ).collect { batch ->
                batch.forEach { acc.add(LiveChannel.fromJson(it)) }
                emit(acc.toList())
            }
            // Reached only if collection finishes normally; a cancelled or failed stream leaves
            // the cache empty.
            if (acc.isNotEmpty()) liveCache = acc
        }.flowOn(Dispatchers.IO)
    }
 
    override suspend fun vodCategories() = mapList(get(mapOf("action" to "get_vod_categories"))) { Category.fromJson(it) }
    override suspend fun movies(categoryId: String?): List<Movie> {
        val p = mutableMapOf("action" to "get_vod_streams")
        // An empty string is sent as category_id instead of being dropped.
        categoryId?.let { p["category_id"] = it }
        return client.getJsonObjects(apiUrl(p), jsonHeaders, VOD_CAP).map { Movie.fromJson(it) }
    }
    /**
     * Emits exactly once, after the whole list has been fetched.
     */
    override fun moviesFlow(categoryId: String?): Flow<List<Movie>> = flow { emit(movies(categoryId)) }
 
    override suspend fun seriesCategories() = mapList(get(mapOf("action" to "get_series_categories"))) { Category.fromJson(it) }
    override suspend fun series(categoryId: String?): List<Series> {
        val p = mutableMapOf("action" to "get_series")
        categoryId?.let { p["category_id"] = it }
        return client.getJsonObjects(apiUrl(p), jsonHeaders, SERIES_CAP).map { Series.fromJson(it) }
    }
    override fun seriesFlow(categoryId: String?): Flow<List<Series>> = flow { emit(series(categoryId)) }

    /**
     * Xtream `get_vod_streams` has no `page` parameter, so page 1 holds the whole
     * (optionally category-scoped) list, capped at [VOD_CAP]; later pages are empty
     * and `hasMore` is always false.
     */
    override suspend fun moviePage(categoryId: String?, page: Int, sort: SortMode): PageResult<Movie> {
        // Any page above 1 is empty without a request.
        if (page > 1) return PageResult(emptyList(), null, hasMore = false)
        val p = mutableMapOf("action" to "get_vod_streams")
        categoryId?.let { p["category_id"] = it }
        val all = client.getJsonObjects(apiUrl(p), jsonHeaders, VOD_CAP)
            .map { Movie.fromJson(it) }
        val sorted = all.applySortMovies(sort)
        // The second value is the item count only when it is below the cap, e.g. 1200 gives 1200,
        // but 50000, which may be truncated, gives null.
        return PageResult(sorted, sorted.size.takeIf { it < VOD_CAP }, hasMore = false)
    }

    /** Same single-shot strategy as [moviePage] — `get_series` has no `page` parameter. */
    override suspend fun seriesPage(categoryId: String?, page: Int, sort: SortMode): PageResult<Series> {
        if (page > 1) return PageResult(emptyList(), null, hasMore = false)
        val p = mutableMapOf("action" to "get_series")
        categoryId?.let { p["category_id"] = it }
        val all = client.getJsonObjects(apiUrl(p), jsonHeaders, SERIES_CAP)
            .map { Series.fromJson(it) }
        val sorted = all.applySortSeries(sort)
        return PageResult(sorted, sorted.size.takeIf { it < SERIES_CAP }, hasMore = false)
    }

    override suspend fun seriesEpisodes(series: Series): Map<Int, List<Episode>> {
        // A non-object response or a missing episodes key gives an empty map instead of an error.
        val obj = get(mapOf("action" to "get_series_info", "series_id" to series.seriesId.toString())) as? JSONObject ?: return emptyMap()
        val eps = obj.optJSONObject("episodes") ?: return emptyMap()
        val out = linkedMapOf<Int, List<Episode>>()
        for (key in eps.keys()) {
            // Non-numeric season keys fall back to 0, so several such keys overwrite one another
            // and the last one wins. linkedMapOf keeps the server's key order.
            val seasonNumber = key.toIntOrNull() ?: 0
            val arr = eps.optJSONArray(key) ?: continue
            // Array entries that are not objects are skipped.
            val list = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { Episode.fromJson(it, seasonNumber) } }
            out[seasonNumber] = list
        }
        return out
    }
 
    /**
     * Stream requests need no extra headers because credentials are in the URL path.
     */
    override fun streamHeaders(): Map<String, String> = emptyMap()
 
    override suspend fun shortEpg(channel: LiveChannel, limit: Int): List<EpgEntry> {
        val obj = get(mapOf("action" to "get_short_epg", "stream_id" to channel.streamId.toString(), "limit" to limit.toString())) as? JSONObject
            ?: return emptyList()
        val arr = obj.optJSONArray("epg_listings") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { EpgEntry.fromJson(it) } }
    }

    override suspend fun archiveEpg(channel: LiveChannel): List<EpgEntry> {
        // The archived programmes (has_archive) of get_simple_data_table's full listing.
        val obj = get(mapOf("action" to "get_simple_data_table", "stream_id" to channel.streamId.toString()))
            as? JSONObject ?: return emptyList()
        val arr = obj.optJSONArray("epg_listings") ?: return emptyList()
        // Entries that parse but lack hasArchive are dropped, leaving only programmes that can be
        // played back.
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { EpgEntry.fromJson(it) }?.takeIf { it.hasArchive } }
    }
 
    // Stream paths are built with addPathSegment so credentials and extensions are
    // url-encoded instead of interpolated raw into a string.
    override suspend fun liveUrl(channel: LiveChannel) =
        streamUrl("live", profile.username, profile.password, "${channel.streamId}.m3u8")
    override suspend fun movieUrl(movie: Movie) =
        streamUrl("movie", profile.username, profile.password, "${movie.streamId}.${movie.containerExtension}")
    override suspend fun episodeUrl(series: Series, episode: Episode) =
        streamUrl("series", profile.username, profile.password, "${episode.id}.${episode.containerExtension}")

    /**
     * Gives base/timeshift/user/pass/duration/start/id.m3u8, e.g. a 60-minute programme on stream
     * 42 ends in /60/<catchupStart>/42.m3u8.
     */
    override suspend fun catchupUrl(channel: LiveChannel, programme: EpgEntry) =
        streamUrl("timeshift", profile.username, profile.password, programme.durationMinutes.toString(), programme.catchupStart, "${channel.streamId}.m3u8")

    /**
     * Each segment is appended after any path already in baseUrl and encoded on its own, so a "/"
     * in a password becomes %2F rather than adding a path level.
     */
    private fun streamUrl(vararg segments: String): String {
        val b = profile.baseUrl.toHttpUrl().newBuilder()
        segments.forEach { b.addPathSegment(it) }
        return b.build().toString()
    }
     /** Maps a parsed JSON array's objects through [factory]. */
     private fun <T> mapList(data: Any, factory: (JSONObject) -> T): List<T> {
         // Non-array data gives an empty list, and array items that are not objects are skipped.
         val arr = data as? JSONArray ?: return emptyList()
         return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(factory) }
     }

    /**
     * No-op, because this backend keeps no per-series data to prepare.
     */
    override fun primeSeriesFavorites(favorites: List<Series>) {}
 
    companion object {
        // Raw-payload guards for the big list endpoints, which take no server-side
        // paging params: parsing stops at the cap.
        private const val LIVE_CAP = 30000
        /**
         * Passed to the streaming call alongside LIVE_CAP, which limits the total count.
         */
        private const val LIVE_FIRST_BATCH = 40
        private const val VOD_CAP = 50000
        private const val SERIES_CAP = 50000
    }
}
