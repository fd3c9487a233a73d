/*
 * Turns each received list of JSON rows into Movie objects through Movie.fromStalker with the
 * given origin, keeping row order, and emits the result downstream.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class MoviesCollector(
    private val collector: FlowCollector<List<Movie>>,
    private val origin: String,
) : FlowCollector<List<JSONObject>> {

    override suspend fun emit(value: List<JSONObject>) {
        collector.emit(value.map { Movie.fromStalker(it, origin) })
    }
}
