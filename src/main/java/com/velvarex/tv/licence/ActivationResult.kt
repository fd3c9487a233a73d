package com.velvarex.tv.licence

/**
 * Everything an activation produces.
 */
data class ActivationResult(
    val deviceId: Long,
    val deviceToken: String,
    val mac: String,
    val macSource: String,
    val licence: String,
    val account: AccountInfo
)
