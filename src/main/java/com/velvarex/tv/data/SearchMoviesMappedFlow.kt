/*
 * Exposes a flow of raw JSON lists as a flow of Movie lists by collecting upstream through
 * SearchMoviesMapCollector.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class SearchMoviesMappedFlow(
    private val upstream: Flow<List<JSONObject>>,
    private val origin: String,
) : Flow<List<Movie>> {
    override suspend fun collect(collector: FlowCollector<List<Movie>>) {
        upstream.collect(SearchMoviesMapCollector(collector, origin))
    }
}
