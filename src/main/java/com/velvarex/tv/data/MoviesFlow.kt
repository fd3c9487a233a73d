/*
 * Presents a flow of JSON row lists as Movie lists, and collecting it collects the source rows
 * with a new MoviesCollector that converts each list before it reaches the caller.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class MoviesFlow(
    private val rows: Flow<List<JSONObject>>,
    private val origin: String,
) : Flow<List<Movie>> {
    override suspend fun collect(collector: FlowCollector<List<Movie>>) {
        rows.collect(MoviesCollector(collector, origin))
    }
}
