/*
 * Converts each emitted list of raw search results into series tagged with the given source.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Each emission is mapped in full, with no state kept between emissions.
 */
internal fun Flow<List<JSONObject>>.toSeries(source: String): Flow<List<Series>> =
    map { it.map { j -> Series.fromStalker(j, source) } }
