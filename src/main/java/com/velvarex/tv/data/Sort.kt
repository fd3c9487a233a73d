/*
 * Reorders channel, movie and series lists on the client by a SortMode. Each function returns a
 * newly sorted list, or the list unchanged for modes it does not handle. Name sorts ignore case,
 * and rating sorts compare parsed numbers.
 */
package com.velvarex.tv.data

/**
 * Blank or non-numeric ratings become -1.0, so descending rating sorts put them last; " 7.5" gives
 * 7.5, "N/A" gives -1.0.
 */
private fun ratingValue(s: String): Double = s.trim().toDoubleOrNull() ?: -1.0

fun List<LiveChannel>.applySortChannels(mode: SortMode): List<LiveChannel> = when (mode) {
    // These sorts are stable, so items with equal keys keep their portal order.
    SortMode.CHANNEL_NUM -> sortedBy { it.num }
    SortMode.NAME_ASC -> sortedBy { it.name.lowercase() }
    SortMode.NAME_DESC -> sortedByDescending { it.name.lowercase() }
    SortMode.RATING -> sortedByDescending { ratingValue(it.rating) }
    else -> this // DEFAULT keeps portal order
}

fun List<Movie>.applySortMovies(mode: SortMode): List<Movie> = when (mode) {
    SortMode.NAME_ASC -> sortedBy { it.name.lowercase() }
    SortMode.NAME_DESC -> sortedByDescending { it.name.lowercase() }
    SortMode.RATING -> sortedByDescending { ratingValue(it.rating) }
    SortMode.NEWEST -> sortedByDescending { it.added }
    SortMode.OLDEST -> sortedBy { it.added }
    else -> this
}

fun List<Series>.applySortSeries(mode: SortMode): List<Series> = when (mode) {
    SortMode.NAME_ASC -> sortedBy { it.name.lowercase() }
    SortMode.NAME_DESC -> sortedByDescending { it.name.lowercase() }
    SortMode.RATING -> sortedByDescending { ratingValue(it.rating) }
    SortMode.NEWEST -> sortedByDescending { it.added }
    SortMode.OLDEST -> sortedBy { it.added }
    else -> this
}
