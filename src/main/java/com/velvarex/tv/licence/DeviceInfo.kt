/*
 * Holds one device entry of an account, as built by AccountInfo.from.
 */
package com.velvarex.tv.licence

data class DeviceInfo(
    val id: Long,
    val platform: String,
    val model: String?,
    val firstSeenMs: Long?,
    val lastSeenMs: Long?,
    val revoked: Boolean,
    val thisDevice: Boolean,
    val active: Boolean
)
