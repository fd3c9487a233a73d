/*
 * Lets a channel-list collector accept raw JSON rows: each incoming list is mapped row by row
 * through LiveChannel.fromStalker, and the result is re-emitted even when it is empty.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class LiveChannelStreamCollector(
    private val collector: FlowCollector<List<LiveChannel>>,
    private val origin: String,
) : FlowCollector<List<JSONObject>> {

    override suspend fun emit(value: List<JSONObject>) {
        collector.emit(value.map { LiveChannel.fromStalker(it, origin) })
    }
}
