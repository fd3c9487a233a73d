/*
 * Collects prefetched channel lists into the model and ignores emissions from a prefetch that a
 * newer one has replaced.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.LiveChannel

import kotlinx.coroutines.flow.FlowCollector

internal class PrefetchChannelsCollector(private val seq: Int, private val model: AppViewModel) : FlowCollector<List<LiveChannel>> {
    override suspend fun emit(value: List<LiveChannel>) {
        // A stale seq drops the value entirely; an empty list still replaces homeChannels but does
        // not mark readiness.
        if (seq != model.prefetchSeq) return
        model.homeChannels = value
        if (value.isNotEmpty()) {
            // Channels are available: signal that the prefetch is ready.
            markChannelsReady(seq, model)
        }
    }
}
