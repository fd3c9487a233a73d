package com.velvarex.tv.data

/**
 * Orders episodes by their episode number.
 */
internal val episodeNumOrder: Comparator<Episode> = compareBy { it.episodeNum }
