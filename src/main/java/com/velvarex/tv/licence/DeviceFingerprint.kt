package com.velvarex.tv.licence

/**
 * A device identity value.
 */
data class DeviceFingerprint(
    val value: String,
    /** Marks an identity that may be less reliable. */
    val weak: Boolean
)
