/*
 * Maps every JSON row in each incoming list to a LiveChannel through fromStalker with the stored
 * origin, then forwards one list per input, keeping row order.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class AllChannelsCachedCollector(
    private val collector: FlowCollector<List<LiveChannel>>,
    private val origin: String,
) : FlowCollector<List<JSONObject>> {

    override suspend fun emit(value: List<JSONObject>) {
        collector.emit(value.map { LiveChannel.fromStalker(it, origin) })
    }
}
