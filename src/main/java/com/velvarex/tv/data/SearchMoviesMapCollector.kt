/*
 * Adapts a Movie-list collector to take raw JSON lists, converting each object with
 * Movie.fromStalker and the fixed origin.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class SearchMoviesMapCollector(
    private val downstream: FlowCollector<List<Movie>>,
    private val origin: String,
) : FlowCollector<List<JSONObject>> {
    override suspend fun emit(value: List<JSONObject>) {
        downstream.emit(value.map { Movie.fromStalker(it, origin) })
    }
}
