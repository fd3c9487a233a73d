package com.velvarex.tv.data

import org.json.JSONObject

data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episodeNum: Int,
    val containerExtension: String,
    val poster: String?,
    /** Stalker only: the cmd used to play this episode */
    val cmd: String = "",
    /** Stalker only: episode number within the season */
    val seriesIdx: Int? = null,
    /** Stalker plex model: video id */
    val videoId: String = "",
    /** Stalker plex model: season id */
    val seasonId: String = "",
    /** Stalker plex model: episode id */
    val episodeId: String = "",
) {
    companion object {
        /**
         * The season comes from the caller, not from the JSON item.
         */
        fun fromJson(json: JSONObject, season: Int): Episode {
            // A missing "info" object yields a null poster instead of failing.
            val info = json.optJSONObject("info") ?: JSONObject()
            return Episode(
                id = json.str("id"),
                title = json.str("title").ifEmpty { "Episode ${json.str("episode_num")}" },
                season = season,
                episodeNum = json.intOr("episode_num"),
                containerExtension = json.str("container_extension", "mp4"),
                poster = info.str("movie_image").takeIf { it.isNotEmpty() },
            )
        }

        /** Stalker series episode: plays the series cmd with the episode number as series index. */
        fun fromStalker(seriesCmd: String, number: Int, season: Int, title: String? = null, poster: String? = null) =
            Episode(number.toString(), title ?: "Episode $number", season, number, "mp4", poster, cmd = seriesCmd, seriesIdx = number)

        /** Stalker file-style series episode with its own cmd. */
        fun fromStalkerFile(cmd: String, number: Int, season: Int, title: String, poster: String? = null) =
            Episode("f$season-$number", title, season, number, "mp4", poster, cmd = cmd)

        /** Stalker plex-style series episode identified by video, season and episode ids. */
        fun fromStalkerEpisode(videoId: String, seasonId: String, episodeId: String, number: Int, season: Int, title: String) =
            Episode(episodeId, title, season, number, "mp4", null, videoId = videoId, seasonId = seasonId, episodeId = episodeId)
    }
}
