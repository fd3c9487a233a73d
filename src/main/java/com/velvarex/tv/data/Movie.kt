package com.velvarex.tv.data

import org.json.JSONObject

/** A movie in the VOD catalogue (stream_id + poster + metadata).
 *  `isSeries` marks entries that are really series. */
data class Movie(
    val streamId: Int,
    val name: String,
    val poster: String?,
    val categoryId: String,
    val containerExtension: String,
    val rating: String,
    val cmd: String = "",          // Stalker `cmd` of the item
    val added: Long = 0L,          // date the item was added
    val plot: String = "",
    val year: String = "",
    val genre: String = "",
    val isSeries: Boolean = false,
    // Parental: set when the portal marks the item as censored.
    val censored: Boolean = false,
) {
    /**
     * Keys use the same field names the readers expect, so a stored entry can be read back. A null
     * poster is written as an empty stream_icon, and the readers turn that back into null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("stream_id", streamId); put("is_series", isSeries)
        put("name", name); put("stream_icon", poster ?: "")
        put("category_id", categoryId); put("container_extension", containerExtension)
        put("rating", rating); put("cmd", cmd); put("added", added)
        put("plot", plot); put("year", year); put("genre", genre)
        put("censored", censored)
    }

    /** Converts this entry into a [Series]. */
    fun asSeries() = Series(streamId, name, poster, categoryId,
        plot, rating, cmd, added = added)

    /**
     * All readers share the same fallbacks: stream_id through intOr, name "Movie", and added 0
     * when the value is absent.
     */
    companion object {
        /** Lenient rebuild from a JSON object written by [toJson]. */
        fun fromStored(j: JSONObject): Movie = Movie(
            streamId = j.intOr("stream_id"),
            name = j.str("name", "Movie"),
            poster = j.str("stream_icon").ifEmpty { null },
            categoryId = j.str("category_id"),
            containerExtension = j.str("container_extension", "mp4"),
            rating = j.str("rating"),
            cmd = j.str("cmd"),
            added = j.longOrNull("added") ?: 0L,
            plot = j.str("plot"), year = j.str("year"), genre = j.str("genre"),
            isSeries = j.optBoolean("is_series", false),
            censored = j.censored())

        // Parses a catalogue entry. cmd and is_series are not read, so they keep their defaults of
        // empty and false. A missing container_extension becomes mp4.
        fun fromJson(j: JSONObject) = Movie(
            streamId = j.intOr("stream_id"),
            name = j.str("name", "Movie"),
            poster = j.str("stream_icon").ifEmpty { null },
            categoryId = j.str("category_id"),
            containerExtension = j.str("container_extension", "mp4"),
            rating = j.str("rating"),
            added = j.longOrNull("added") ?: 0L,
            plot = j.str("plot"), year = j.str("year"), genre = j.str("genre"))

        /** A Stalker VOD item. The poster is resolved against the portal origin. */
        fun fromStalker(j: JSONObject, origin: String?) = Movie(
            streamId = j.intOr("id"),
            name = j.str("name", "Movie").trim(),
            poster = stalkerImage(j.str("screenshot_uri").ifEmpty { j.str("pic") }, origin),
            categoryId = j.str("category_id"),
            containerExtension = "mp4",
            rating = j.str("rating_imdb"),
            cmd = j.str("cmd"),
            added = j.longOrNull("added") ?: 0L,
            plot = j.str("description"),
            year = j.str("year"),
            genre = j.str("genres_str"),
            // VOD titles that are actually series carry an 'is_series' flag.
            isSeries = j.str("is_series").let { it == "1" || it.equals("true", true) }
                    || j.optInt("is_series", 0) == 1,
            censored = j.censored())
    }
}
