/*
 * Converts each page of raw portal rows to Series as it arrives, one emission per source page in
 * the same order; StalkerApi passes its artwork origin as portal.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class SeriesFlowMapped(
    private val source: Flow<List<JSONObject>>,
    private val portal: String,
) : Flow<List<Series>> {
    override suspend fun collect(collector: FlowCollector<List<Series>>) {
        source.collect { page -> collector.emit(page.map { s -> Series.fromStalker(s, portal) }) }
    }
}
