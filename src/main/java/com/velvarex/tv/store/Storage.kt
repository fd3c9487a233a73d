/*
 * Persists the app's settings, the active profile, the saved service list, per-service favorites
 * and last-connection times in one SharedPreferences file. Structured values are stored as JSON
 * strings and simple flags as booleans, and every write goes through edit().apply(). Reads
 * tolerate missing or malformed data: JSON parsing is wrapped in runCatching and falls back to
 * null or an empty collection instead of throwing. Both loadProfile and loadServices decode
 * profiles through the top-level serviceProfileFromJson. Per-service keys are built by appending
 * the service id to a base key.
 */
package com.velvarex.tv.store

import android.content.Context
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.data.Movie
import com.velvarex.tv.data.Series
import com.velvarex.tv.data.ServiceProfile
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.data.XtreamProfile
import com.velvarex.tv.data.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * All persistence via SharedPreferences.
 */
class Storage(context: Context) {

    /**
     * DeviceMac stores its generated MAC in this same file, so new keys must avoid
     * "velvarex_device_mac".
     */
    private val prefs = context.getSharedPreferences("velvarex", Context.MODE_PRIVATE)

    // ---- last active profile -------------------------------------------

    fun saveProfile(profile: ServiceProfile) {
        // The whole profile is kept as one JSON string, so each save replaces the previous one
        // completely.
        prefs.edit().putString(K_PROFILE, profile.toJson().toString()).apply()
    }

    fun loadProfile(): ServiceProfile? {
        val raw = prefs.getString(K_PROFILE, null) ?: return null
        // Returns null when the JSON cannot be parsed, when a fromJson call throws, or when
        // serviceProfileFromJson does not recognise the entry.
        return runCatching { serviceProfileFromJson(JSONObject(raw)) }.getOrNull()
    }

    /**
     * Removes only the active profile; the saved services list under K_SERVICES is not touched.
     */
    fun clearProfile() {
        prefs.edit().remove(K_PROFILE).apply()
    }

    // ---- player choice --------------------------------------------------

    /** Player preference, "auto" by default. */
    fun loadPlayerPref(): String = prefs.getString(K_PLAYER_PREF, "auto") ?: "auto"

    /**
     * The value is stored without checks; loadPlayerPref gives "auto" only when nothing has been
     * stored.
     */
    fun savePlayerPref(pref: String) {
        prefs.edit().putString(K_PLAYER_PREF, pref).apply()
    }

    /** Stored external player package (null = none chosen). */
    fun loadExternalPlayer(): String? = prefs.getString(K_EXTERNAL_PLAYER, null)

    fun saveExternalPlayer(pkg: String?) {
        val e = prefs.edit()
        // Passing null deletes the key instead of storing null, so loadExternalPlayer returns null
        // again afterwards.
        if (pkg == null) e.remove(K_EXTERNAL_PLAYER) else e.putString(K_EXTERNAL_PLAYER, pkg)
        e.apply()
    }

    // ---- display preferences --------------------------------------------

    fun loadHomePreview(): Boolean = prefs.getBoolean(K_HOME_PREVIEW, true)
    fun saveHomePreview(enabled: Boolean) {
        prefs.edit().putBoolean(K_HOME_PREVIEW, enabled).apply()
    }

    fun loadReadableChips(): Boolean = prefs.getBoolean(K_READABLE_CHIPS, true)

    fun saveReadableChips(on: Boolean) {
        prefs.edit().putBoolean(K_READABLE_CHIPS, on).apply()
    }

    /**
     * Like home preview, readable chips and list layout, this reads as true until a value is
     * saved.
     */
    fun loadClassicUi(): Boolean = prefs.getBoolean(K_CLASSIC_UI, true)

    fun saveClassicUi(on: Boolean) {
        prefs.edit().putBoolean(K_CLASSIC_UI, on).apply()
    }

    fun loadChannelsAsList(): Boolean = prefs.getBoolean(K_CHANNELS_AS_LIST, true)

    fun saveChannelsAsList(on: Boolean) {
        prefs.edit().putBoolean(K_CHANNELS_AS_LIST, on).apply()
    }

    /** Show live preview inside a window; default false. */
    fun loadPreviewInWindow(): Boolean = prefs.getBoolean(K_PREVIEW_IN_WINDOW, false)

    fun savePreviewInWindow(on: Boolean) {
        prefs.edit().putBoolean(K_PREVIEW_IN_WINDOW, on).apply()
    }

    /** Adoption opt-out flag. Default false = adoption allowed. */
    fun loadAdoptDisabled(): Boolean = prefs.getBoolean(K_ADOPT_DISABLED, false)

    fun saveAdoptDisabled(disabled: Boolean) {
        prefs.edit().putBoolean(K_ADOPT_DISABLED, disabled).apply()
    }

    /** Adult section lock (default ON). */
    fun loadAdultLock(): Boolean = prefs.getBoolean(K_ADULT_LOCK, true)

    fun saveAdultLock(on: Boolean) {
        prefs.edit().putBoolean(K_ADULT_LOCK, on).apply()
    }

    /** PIN gating adult content (default 0000 when unset or empty). */
    fun loadAdultPin(): String = prefs.getString(K_ADULT_PIN, null)?.takeIf { it.isNotEmpty() }
        ?: DEFAULT_ADULT_PIN

    /**
     * Saving an empty string makes loadAdultPin fall back to DEFAULT_ADULT_PIN, because it treats
     * an empty value as unset.
     */
    fun saveAdultPin(pin: String) {
        prefs.edit().putString(K_ADULT_PIN, pin).apply()
    }

    // ---- sort preference ------------------------------------------------

    fun loadSort(type: String): SortMode =
        SortMode.from(prefs.getString("${K_SORT}_$type", null))

    fun saveSort(type: String, mode: SortMode) {
        // The key is per content type, for example type "live" gives "velvarex_sort_live"; the
        // enum name is what loadSort later passes to SortMode.from.
        prefs.edit().putString("${K_SORT}_$type", mode.name).apply()
    }

    // ---- connection memory ----------------------------------------------

    fun loadLastConnected(): Map<String, Long> {
        // Stored as one JSON object that maps each service id to epoch milliseconds.
        val raw = prefs.getString(K_LAST_CONNECTED, null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            // optLong yields 0 for values that are not numbers, and filterValues drops zero and
            // negative times, so {"a": 0, "b": 1700} loads as just b.
            json.keys().asSequence().associateWith { json.optLong(it) }
                .filterValues { it > 0 }
        }.getOrDefault(emptyMap())
    }

    fun markConnected(serviceId: String) {
        // This reads, changes and rewrites the whole map, so entries that loadLastConnected
        // filtered out are also removed from storage.
        val map = loadLastConnected().toMutableMap()
        map[serviceId] = System.currentTimeMillis()
        val json = JSONObject()
        map.forEach { (k, v) -> json.put(k, v) }
        prefs.edit().putString(K_LAST_CONNECTED, json.toString()).apply()
    }

    // ---- saved services list --------------------------------------------

    fun loadServices(): List<ServiceProfile> {
        val raw = prefs.getString(K_SERVICES, null) ?: return emptyList()
        return runCatching {
            // A malformed array, or an exception from a fromJson call, yields an empty list, while
            // non-object elements and unrecognised profiles are skipped one by one.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { serviceProfileFromJson(it) }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Overwrites the entire list, so callers must pass every service they want to keep.
     */
    fun saveServices(services: List<ServiceProfile>) {
        val arr = JSONArray()
        services.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(K_SERVICES, arr.toString()).apply()
    }

    // ---- per-portal favorites for live/movies/series --------------------

    fun loadFavorites(serviceId: String): Set<Int> =
        prefs.getStringSet(favKey(serviceId), null).orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .filter { it >= 0 }
            .toMutableSet()

    /**
     * Ids are stored as a string set; loadFavorites drops non-numeric and negative entries when it
     * reads them back.
     */
    fun saveFavorites(serviceId: String, favorites: Set<Int>) {
        prefs.edit()
            .putStringSet(favKey(serviceId), favorites.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * Each service keeps its own JSON array per content kind, and each element is decoded by that
     * type's fromStored.
     */
    fun loadFavoriteChannels(serviceId: String): List<LiveChannel> =
        decodeList(prefs.getString(favChanKey(serviceId), null)) { LiveChannel.fromStored(it) }

    fun saveFavoriteChannels(serviceId: String, channels: List<LiveChannel>) {
        val arr = JSONArray(); channels.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(favChanKey(serviceId), arr.toString()).apply()
    }

    fun loadMovieFavorites(serviceId: String): List<Movie> =
        decodeList(prefs.getString(movieFavKey(serviceId), null)) { Movie.fromStored(it) }

    fun saveMovieFavorites(serviceId: String, movies: List<Movie>) {
        val arr = JSONArray(); movies.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(movieFavKey(serviceId), arr.toString()).apply()
    }

    fun loadSeriesFavorites(serviceId: String): List<Series> =
        decodeList(prefs.getString(seriesFavKey(serviceId), null)) { Series.fromStored(it) }

    fun saveSeriesFavorites(serviceId: String, series: List<Series>) {
        val arr = JSONArray(); series.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(seriesFavKey(serviceId), arr.toString()).apply()
    }

    /**
     * Shared decoder for the favorite lists: null input gives an empty list, elements that are not
     * objects or that the factory maps to null are skipped, and a malformed array gives an empty
     * list.
     */
    private fun <T> decodeList(raw: String?, factory: (JSONObject) -> T?): List<T> {
        if (raw == null) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(factory) }
        }.getOrElse { emptyList() }
    }

    /**
     * For service id "abc" this gives "velvarex_favorites_abc", so each portal's favorites live
     * under separate keys.
     */
    private fun favKey(id: String) = "${K_FAVORITES}_$id"
    private fun favChanKey(id: String) = "${K_FAVORITE_CHANNELS}_$id"
    private fun movieFavKey(id: String) = "${K_MOVIE_FAVORITES}_$id"
    private fun seriesFavKey(id: String) = "${K_SERIES_FAVORITES}_$id"

    companion object {
        /** Default adult PIN. */
        const val DEFAULT_ADULT_PIN = "0000"
        /**
         * Renaming any of these strings orphans values already saved under the old name.
         */
        private const val K_PROFILE = "velvarex_profile"
        private const val K_PREVIEW_IN_WINDOW = "velvarex_preview_in_window"
        private const val K_ADOPT_DISABLED = "velvarex_adopt_disabled"
        private const val K_CHANNELS_AS_LIST = "velvarex_channels_as_list"
        private const val K_HOME_PREVIEW = "velvarex_home_preview"
        private const val K_READABLE_CHIPS = "velvarex_readable_chips"
        private const val K_CLASSIC_UI = "velvarex_classic_ui"
        private const val K_PLAYER_PREF = "velvarex_player_pref"
        private const val K_EXTERNAL_PLAYER = "velvarex_external_player"
        private const val K_ADULT_LOCK = "velvarex_adult_lock"
        private const val K_ADULT_PIN = "velvarex_adult_pin"
        /**
         * This and the four favorites keys are prefixes; the full key adds "_" and a sort type or
         * service id.
         */
        private const val K_SORT = "velvarex_sort"
        private const val K_LAST_CONNECTED = "velvarex_last_connected"
        private const val K_SERVICES = "velvarex_services"
        private const val K_FAVORITES = "velvarex_favorites"
        private const val K_FAVORITE_CHANNELS = "velvarex_favorite_channels"
        private const val K_MOVIE_FAVORITES = "velvarex_movie_favorites"
        private const val K_SERIES_FAVORITES = "velvarex_series_favorites"
    }
}

/**
 * Maps a stored profile object to its concrete type, with the type field compared
 * case-insensitively, so "stalker" and "STALKER" both give a StalkerProfile.
 */
fun serviceProfileFromJson(map: JSONObject): ServiceProfile? =
    when {
        // The explicit type checks come first, so a Stalker entry that also carries "username" is
        // still read as Stalker; an entry with neither a known type nor "username" yields null.
        map.str("type").uppercase() == "STALKER" -> StalkerProfile.fromJson(map)
        map.str("type").uppercase() == "XTREAM" -> XtreamProfile.fromJson(map)
        // Entries of unknown type that carry a "username" are read as Xtream profiles.
        map.has("username") -> XtreamProfile.fromJson(map)
        else -> null
    }
