package com.velvarex.tv.data

/** StbIdentity — the STB credentials (serial, device ids, signature) an account presents to its portal. */
data class StbIdentity(
    val serial: String,
    val deviceId: String,
    val deviceId2: String,
    val signature: String,
) {
    /**
     * Signature is ignored: an identity holding only a signature counts as empty.
     */
    fun isEmpty(): Boolean = serial.isEmpty() && deviceId.isEmpty() && deviceId2.isEmpty()
}
