/*
 * Builds the episode lists for a batch of seasons: one async task per season fetches every episode
 * row through vodList and turns the rows into Episodes sorted by number. awaitAll returns the
 * (season, episodes) pairs in the chunk's order, and one failing season fails the whole batch.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

// Loads the seasons of one chunk concurrently; each result is (season number, episodes).
internal suspend fun CoroutineScope.seriesEpisodesChunk(
    chunk: List<IndexedValue<JSONObject>>,
    api: StalkerApi,
    videoId: String,
): List<Pair<Int, List<Episode>>> =
    chunk
        .map { (idx, s) ->
            async {
                val sid = s.str("id")
                // idx is the season's position in the full season list, not in this chunk, so an
                // unnumbered third season becomes 3.
                val seasonN = api.seasonNumber(s) ?: (idx + 1)
                val rawEpisodes = api.vodList(videoId, sid)
                val eps =
                    rawEpisodes
                        .mapIndexedNotNull { j, ep ->
                            val epId = ep.str("id")
                            // Rows without an id are dropped.
                            if (epId.isBlank()) return@mapIndexedNotNull null
                            // Falls back to the row's position, counting dropped rows. Example:
                            // the third row without series_number gets 3.
                            val epNum =
                                ep.str("series_number").toIntOrNull() ?: (j + 1)
                            Episode.fromStalkerEpisode(
                                videoId = videoId,
                                seasonId = sid,
                                episodeId = epId,
                                number = epNum,
                                season = seasonN,
                                title = ep.str("name").ifBlank { "Episode $epNum" },
                            )
                        }
                        .sortedWith(episodeNumOrder)
                seasonN to eps
            }
        }
        .awaitAll()
