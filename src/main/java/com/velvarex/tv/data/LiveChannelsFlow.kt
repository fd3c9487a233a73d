/*
 * Wraps the JSON row flow so collectors receive LiveChannel lists, and each collect call runs the
 * source flow once, converting its lists through a new LiveChannelsCollector.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class LiveChannelsFlow(
    private val rows: Flow<List<JSONObject>>,
    private val origin: String,
) : Flow<List<LiveChannel>> {
    override suspend fun collect(collector: FlowCollector<List<LiveChannel>>) {
        rows.collect(LiveChannelsCollector(collector, origin))
    }
}
