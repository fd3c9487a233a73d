package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Turns each list of JSON rows from the source flow into a list of channels.
 */
class AllChannelsCachedFlow(
    private val rows: Flow<List<JSONObject>>,
    private val origin: String,
) : Flow<List<LiveChannel>> {

    /**
     * Every collect re-collects rows, and each row list becomes one channel list of the same size
     * and order.
     */
    override suspend fun collect(collector: FlowCollector<List<LiveChannel>>) {
        rows.collect(AllChannelsCachedCollector(collector, origin))
    }
}
