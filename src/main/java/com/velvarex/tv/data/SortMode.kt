package com.velvarex.tv.data

/**
 * User-selectable content ordering. [DEFAULT] preserves the portal's order untouched.
 */
enum class SortMode(
    val label: String,
    /** Stalker sortby value (server-side sort). */
    val stalkerSortBy: String,
    /** Whether the server sort is descending. */
    val stalkerDescending: Boolean = false,
) {
    DEFAULT("Default", "name"),
    CHANNEL_NUM("Channel #", "number"),
    NAME_ASC("Name (A–Z)", "name"),
    NAME_DESC("Name (Z–A)", "name", stalkerDescending = true),
    RATING("Rating (high)", "rating", stalkerDescending = true),
    NEWEST("Newest first", "added", stalkerDescending = true),
    OLDEST("Oldest first", "added"),
    ;

    /**
     * Each list holds only modes the matching applySort function reorders, apart from DEFAULT.
     */
    companion object {
        /** Sort options offered for live channels. */
        val forChannels = listOf(DEFAULT, CHANNEL_NUM, NAME_ASC, NAME_DESC, RATING)
        /** Sort options for movies & series. */
        val forVod = listOf(DEFAULT, NAME_ASC, NAME_DESC, RATING, NEWEST, OLDEST)

        /**
         * Matches the constant name, not the label, case-sensitively; null or unknown names fall
         * back to DEFAULT.
         */
        fun from(name: String?): SortMode = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
