package com.velvarex.tv.state

import androidx.lifecycle.viewModelScope
import com.velvarex.tv.data.IptvBackend
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Only the current prefetch may set the flag, so a stale one never affects a newer one.
 */
internal fun markChannelsReady(seq: Int, model: AppViewModel) {
    if (seq == model.prefetchSeq) model.channelsReady = true
}

internal suspend fun CoroutineScope.prefetchChannels(backend: IptvBackend, seq: Int, model: AppViewModel) {
    val safetyReveal = launch { revealChannels(seq, model) }
    try {
        // An empty emission leaves readiness to stream end or the 45 s reveal.
        backend.liveChannelsFlow().collect(PrefetchChannelsCollector(seq, model))
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates; finally still runs.
        throw e
    } catch (_: Exception) {
        // Other failures are ignored; the list stays as far as it was emitted.
    } finally {
        finishPrefetch(safetyReveal, seq, backend, model)
    }
}

private fun CoroutineScope.finishPrefetch(safetyReveal: Job, seq: Int, backend: IptvBackend, model: AppViewModel) {
    // The stream has ended, so the safety timer is no longer needed.
    safetyReveal.cancel()
    // Whatever the outcome, the emitted list is now as complete as it will get.
    markChannelsReady(seq, model)
    // Pre-warm the Search cache after a delay, replacing any earlier warm. Skipped
    // if a newer prefetch has started (prefetchSeq changed) or this scope is no longer active.
    if (seq == model.prefetchSeq && isActive) {
        model.warmJob?.cancel()
        model.warmJob = model.viewModelScope.launch(Dispatchers.IO) { warmSearch(backend) }
    }
}
