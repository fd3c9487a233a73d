/*
 * Converts each received list of JSON rows into LiveChannel objects using fromStalker and the
 * origin, emitting exactly one converted list downstream for every list it receives.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class LiveChannelsCollector(
    private val collector: FlowCollector<List<LiveChannel>>,
    private val origin: String,
) : FlowCollector<List<JSONObject>> {

    override suspend fun emit(value: List<JSONObject>) {
        collector.emit(value.map { LiveChannel.fromStalker(it, origin) })
    }
}
