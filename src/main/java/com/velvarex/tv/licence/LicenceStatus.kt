package com.velvarex.tv.licence

/** Coarse licence status. */
enum class LicenceStatus { UNKNOWN, SIGNED_OUT, NEEDS_ACTIVATION, DEVICE_INFO, ACTIVE, EXPIRED, IN_USE }
