/*
 * After a fixed delay, warms the backend search cache, ignoring any failure.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.IptvBackend
import kotlinx.coroutines.delay

internal suspend fun warmSearch(backend: IptvBackend) {
    delay(WARM_SEARCH_DELAY_MS)
    runCatching { backend.warmSearchCache() }
}
