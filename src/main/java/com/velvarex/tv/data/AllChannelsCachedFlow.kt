package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Convierte cada lista de filas JSON del flujo de origen en una lista de canales.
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
