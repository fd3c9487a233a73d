/*
 * Holds one series record and converts it to and from JSON. Three decoders cover different
 * sources: a backend JSON shape, a Stalker item, and the stored shape that toJson writes. Only the
 * Stalker and stored decoders fill cmd and the episode list.
 */
package com.velvarex.tv.data

import org.json.JSONArray
import org.json.JSONObject

/** Series entity shared by the backends and the stored catalog. */
data class Series(
    val seriesId: Int,
    val name: String,
    val poster: String?,
    val categoryId: String,
    val plot: String,
    val rating: String,
    val cmd: String = "",
    val episodeNumbers: List<Int> = emptyList(),
    val added: Long = 0L
) {
    /**
     * A null poster is written as an empty cover string, and fromStored turns an empty cover back
     * into null, so a null poster survives the round trip.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("series_id", seriesId); put("name", name); put("cover", poster ?: "")
        put("category_id", categoryId); put("plot", plot); put("rating", rating); put("cmd", cmd)
        // The episode numbers go under the key "series", which is the key fromStored and
        // fromStalker read with intList.
        put("series", JSONArray(episodeNumbers))
        put("added", added)
    }
    companion object {
        /**
         * cmd and episodeNumbers keep their empty defaults here. The added field takes
         * last_modified first, then added, then 0.
         */
        fun fromJson(json: JSONObject): Series = Series(
            seriesId = json.intOr("series_id"),
            name = json.str("name", "Series"),
            poster = json.str("cover").ifEmpty { null },
            categoryId = json.str("category_id"),
            plot = json.str("plot"),
            rating = json.str("rating"),
            added = json.longOrNull("last_modified") ?: json.longOrNull("added") ?: 0L
        )

        /** Decode one Stalker series: poster prefers screenshot_uri, falling back to pic. */
        fun fromStalker(json: JSONObject, origin: String?): Series {
            // An empty screenshot_uri falls back to pic, and the chosen value is then passed with
            // origin to stalkerImage.
            val poster = json.str("screenshot_uri").ifEmpty { json.str("pic") }
            return Series(
                seriesId = json.intOr("id"),
                name = json.str("name", "Series").trim(),
                poster = stalkerImage(poster, origin),
                categoryId = json.str("category_id"),
                plot = json.str("description"),
                rating = json.str("rating_imdb"),
                cmd = json.str("cmd"),
                episodeNumbers = json.intList("series"),
                added = json.longOrNull("added") ?: 0L
            )
        }
        /** Reads back the JSON written by [toJson]. */
        fun fromStored(j: JSONObject): Series = Series(
            seriesId = j.intOr("series_id"),
            name = j.str("name", "Series"),
            poster = j.str("cover").ifEmpty { null },
            categoryId = j.str("category_id"),
            plot = j.str("plot"),
            rating = j.str("rating"),
            cmd = j.str("cmd"),
            episodeNumbers = j.intList("series"),
            added = j.longOrNull("added") ?: 0L
        )
    }
}
