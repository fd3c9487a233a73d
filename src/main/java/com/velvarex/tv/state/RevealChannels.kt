/*
 * Waits the reveal timeout, then marks channels ready if still current.
 */
package com.velvarex.tv.state

import kotlinx.coroutines.delay

internal suspend fun revealChannels(seq: Int, model: AppViewModel) {
    delay(CHANNEL_REVEAL_TIMEOUT_MS)
    markChannelsReady(seq, model)
}
