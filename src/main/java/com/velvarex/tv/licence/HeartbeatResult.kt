package com.velvarex.tv.licence

/** Heartbeat reply. serverTimeMs is the server clock; licence = null means no replacement
 *  licence was sent. [parentalPin] is only present when the server supplied one. */
data class HeartbeatResult(
    val serverTimeMs: Long,
    val licence: String?,
    val parentalPin: String? = null,
)
