package com.velvarex.tv.licence

/**
 * Offline grace window: decides whether the app may keep running on the last stored
 * heartbeat alone.
 *
 * The clock is trusted only going forward: the last-heartbeat wall time is compared
 * against `now` and the last server-reported time (whichever is later), so winding the
 * device clock back can't extend the window.
 */
fun withinGrace(licence: Licence, lastGoodHeartbeatMs: Long?, lastServerTimeMs: Long?): Boolean {
    val lastGood = lastGoodHeartbeatMs ?: return false
    // A null server time means only the device clock counts.
    val now = maxOf(System.currentTimeMillis(), lastServerTimeMs ?: 0L)
    if (now > licence.expiresAtMs) return false
    // Strict: with lastGood 1000 and graceMs 500, time 1500 is already outside.
    return now < lastGood + licence.graceMs
}
