package com.velvarex.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fetches the pages of one batch concurrently.
internal suspend fun CoroutineScope.vodBatch(
    batch: List<Int>,
    api: StalkerApi,
    movieId: String,
    seasonId: String,
    episodeId: String,
): List<StalkerApi.VodPage> =
    batch.map { p -> async { api.vodPage(movieId, seasonId, episodeId, p) } }.awaitAll()
