/*
 * Exposes a flow of JSON row lists as a flow of channel lists, and each collect call collects the
 * source rows again through a fresh LiveChannelStreamCollector that converts every list.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class LiveChannelStreamFlow(
    private val rows: Flow<List<JSONObject>>,
    private val origin: String,
) : Flow<List<LiveChannel>> {
    override suspend fun collect(collector: FlowCollector<List<LiveChannel>>) {
        rows.collect(LiveChannelStreamCollector(collector, origin))
    }
}
