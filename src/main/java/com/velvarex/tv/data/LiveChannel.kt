package com.velvarex.tv.data

import org.json.JSONObject

/** Live TV channel. The Stalker-only fields are cmd, rating and censored. */
data class LiveChannel(
    val streamId: Int,
    val name: String,
    val icon: String?,
    val categoryId: String,
    val categoryIds: List<Int>,
    /** Xtream epg_channel_id / Stalker xmltv_id. */
    val epgChannelId: String,
    val num: Int,
    val tvArchive: Boolean,
    val archiveDuration: Int,
    // Stalker-only (empty/false for Xtream).
    val cmd: String = "",
    val rating: String = "",
    val censored: Boolean = false,
) {
    /**
     * Matches the primary string id, or any of categoryIds when id parses as an int. For example,
     * categoryId "5" with categoryIds [5, 9] matches "9", while a non-numeric id can only match
     * categoryId.
     */
    fun inCategory(id: String): Boolean =
        categoryId == id || id.toIntOrNull()?.let { it in categoryIds } == true

    /**
     * Serializable shape for the offline list cache, read back by [fromStored].
     * [categoryIds] is not written.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("stream_id", streamId)
        put("name", name)
        put("stream_icon", icon ?: "")
        put("category_id", categoryId)
        put("epg_channel_id", epgChannelId)
        put("num", num)
        // Written as 1 or 0 because fromStored reads tv_archive as an int and treats only 1 as
        // archived.
        put("tv_archive", if (tvArchive) 1 else 0)
        put("tv_archive_duration", archiveDuration)
        put("cmd", cmd)
        put("rating", rating)
        put("censored", censored)
    }

    companion object {
        /**
         * Restores a channel persisted by [toJson]; every field optional, a `tv_archive`
         * of 1 means [tvArchive]. [categoryIds] comes back empty.
         */
        fun fromStored(j: JSONObject): LiveChannel = LiveChannel(
            streamId = j.intOr("stream_id"),
            name = j.str("name", "Channel"),
            icon = j.str("stream_icon").ifEmpty { null },
            categoryId = j.str("category_id"),
            categoryIds = emptyList(),
            epgChannelId = j.str("epg_channel_id"),
            num = j.intOr("num"),
            tvArchive = j.intOr("tv_archive") == 1,
            archiveDuration = j.intOr("tv_archive_duration"),
            cmd = j.str("cmd"),
            rating = j.str("rating"),
            censored = j.censored(),
        )

        /**
         * Xtream mapping: cmd is not read, so it stays empty and censored stays false. Only this
         * path fills categoryIds, from category_ids.
         */
        fun fromJson(json: JSONObject): LiveChannel = LiveChannel(
            streamId = json.intOr("stream_id"),
            name = json.str("name", "Channel"),
            icon = json.str("stream_icon").ifEmpty { null },
            categoryId = json.str("category_id"),
            categoryIds = json.intList("category_ids"),
            epgChannelId = json.str("epg_channel_id"),
            num = json.intOr("num"),
            tvArchive = json.intOr("tv_archive") == 1,
            archiveDuration = json.intOr("tv_archive_duration"),
            rating = json.str("rating"),
        )

        /**
         * Maps a Stalker portal channel. The int id is `id`, the EPG key is `xmltv_id`,
         * logos may be relative to the portal host, and archive is flagged by any of
         * `enable_tv_archive`, `archive` or `tv_archive`.
         */
        fun fromStalker(json: JSONObject, origin: String?): LiveChannel = LiveChannel(
            streamId = json.intOr("id"),
            name = json.str("name", "Channel"),
            icon = json.str("logo").let { logo ->
                when {
                    logo.isEmpty() -> null
                    // The "http" prefix also covers https. This check runs before the origin
                    // checks, so absolute logos survive without an origin.
                    logo.startsWith("http") -> logo
                    // A root-relative path is appended directly to the origin, for example origin
                    // + "/x.png".
                    origin != null && logo.startsWith("/") -> origin + logo
                    // Without an origin, a relative or bare logo cannot be resolved, so the
                    // channel gets no icon.
                    origin == null -> null
                    // Bare file names live in the portal's logo folder.
                    else -> "$origin/stalker_portal/misc/logos/320/$logo"
                }
            },
            categoryId = json.str("tv_genre_id"),
            categoryIds = emptyList(),
            epgChannelId = json.str("xmltv_id"),
            num = json.intOr("number"),
            tvArchive = json.intOr("enable_tv_archive") == 1 || json.intOr("archive") == 1
                || json.intOr("tv_archive") == 1,
            archiveDuration = json.intOr("tv_archive_duration"),
            cmd = json.str("cmd"),
            rating = json.str("rating"),
            censored = json.censored(),
        )
    }

    /** Falls back to the channel number when the name is blank; never an empty row. */
    val displayName: String
        get() = name.ifBlank { if (num > 0) "Channel $num" else "Unnamed channel" }
}
