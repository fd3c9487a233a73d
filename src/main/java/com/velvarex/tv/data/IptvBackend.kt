package com.velvarex.tv.data

/**
 * Only liveChannelsFlow, the four search functions and warmSearchCache have defaults; every other
 * member must be implemented by each backend.
 */
interface IptvBackend {
    val kind: BackendKind

    @Throws(BackendException::class)
    suspend fun login(): AccountInfo
    suspend fun liveCategories(): List<Category>
    suspend fun liveChannels(categoryId: String? = null): List<LiveChannel>

    /**
     * Channels emitted as the backend can produce them. The default yields a
     * single completed list straight from [liveChannels].
     */
    fun liveChannelsFlow(): kotlinx.coroutines.flow.Flow<List<LiveChannel>> =
        kotlinx.coroutines.flow.flow { emit(liveChannels()) }

    suspend fun shortEpg(channel: LiveChannel, limit: Int = 2): List<EpgEntry>

    /** Archived EPG programmes for [channel]. */
    suspend fun archiveEpg(channel: LiveChannel): List<EpgEntry>

    /**
     * A playable URL for an already-aired [programme] on [channel], or null
     * when catch-up is unavailable.
     */
    suspend fun catchupUrl(channel: LiveChannel, programme: EpgEntry): String?

    suspend fun vodCategories(): List<Category>
    /**
     * categoryId has a default but comes before page, so callers must pass page by name unless
     * they also give categoryId.
     */
    suspend fun moviePage(categoryId: String? = null, page: Int, sort: SortMode = SortMode.DEFAULT): PageResult<Movie>
    suspend fun movies(categoryId: String? = null): List<Movie>

    /** Movie list as a flow. */
    fun moviesFlow(categoryId: String? = null): kotlinx.coroutines.flow.Flow<List<Movie>>

    suspend fun seriesCategories(): List<Category>
    suspend fun seriesPage(categoryId: String? = null, page: Int, sort: SortMode = SortMode.DEFAULT): PageResult<Series>
    suspend fun series(categoryId: String? = null): List<Series>

    /** Series list as a flow — see [moviesFlow]. */
    fun seriesFlow(categoryId: String? = null): kotlinx.coroutines.flow.Flow<List<Series>>
    suspend fun seriesEpisodes(series: Series): Map<Int, List<Episode>>

    suspend fun liveUrl(channel: LiveChannel): String
    suspend fun movieUrl(movie: Movie): String
    /**
     * Like login, this declaration matters only to Java callers, who see StalkerException as
     * checked.
     */
    @Throws(StalkerException::class)
    suspend fun episodeUrl(series: Series, episode: Episode): String

    /** Headers to attach when playing this backend's streams. */
    fun streamHeaders(): Map<String, String>

    /**
     * Catalog search. The default filters and ranks the full list by name.
     */
    suspend fun searchMovies(term: String, categoryId: String? = null): List<Movie> =
        SearchMatch.filterAndRank(movies(categoryId), term) { it.name }

    /**
     * As with searchMovies, the default fetches the whole series list for the category on every
     * call before filtering it by name.
     */
    suspend fun searchSeries(term: String, categoryId: String? = null): List<Series> =
        SearchMatch.filterAndRank(series(categoryId), term) { it.name }

    /**
     * Catalog search as a flow. The defaults emit the single completed result
     * of [searchMovies] / [searchSeries] and do not use [limit].
     */
    fun searchMoviesFlow(
        term: String,
        limit: Int = 120,
        categoryId: String? = null,
    ): kotlinx.coroutines.flow.Flow<List<Movie>> =
        kotlinx.coroutines.flow.flow { emit(searchMovies(term, categoryId)) }

    fun searchSeriesFlow(
        term: String,
        limit: Int = 120,
        categoryId: String? = null,
    ): kotlinx.coroutines.flow.Flow<List<Series>> =
        kotlinx.coroutines.flow.flow { emit(searchSeries(term, categoryId)) }

    /**
     * Best-effort prefetch of the catalog search index. Default no-op.
     */
    suspend fun warmSearchCache() { /* default no-op */ }

    /** Hands the backend the user's favorited series. */
    fun primeSeriesFavorites(favorites: List<Series>)
    fun dispose()
}
