package com.velvarex.tv.state

/**
 * Safety cap for channel-list readiness: once this delay passes, the channels are
 * marked ready even if the channel stream has not finished yet.
 */
internal const val CHANNEL_REVEAL_TIMEOUT_MS = 45_000L

/**
 * Delay before warming the Search cache after the channel prefetch has finished.
 */
internal const val WARM_SEARCH_DELAY_MS = 20_000L
