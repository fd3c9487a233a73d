package com.velvarex.tv.licence

import com.velvarex.tv.BuildConfig

/**
 * Pulled-out constants for the licence/trial system. PUBLIC_MODULUS_BASE64 is the offline trust
 * anchor the licence signatures are verified against (RSA, e = 65537).
 */
object LicenceConfig {
    /** Public key modulus, base64. Verifies v1 licences offline. */
    val PUBLIC_MODULUS_BASE64: String =
        "9HHKJzhcLxehmB4MYnYdG80beUZmkoSBg0yW8kPAbQmU2fx1004wyZmjbWt/" +
        "WjXWynYDTpI+XJhyXEX+QqqUOTfHJCb6YlY464tWIgGpTQki7e395TB8sQTCGSrt" +
        "nu105f3+4jkmUvDnw18USrTE+80aiNMRnjhqoIjQ0jV2GkCWy0sm6tPicFiHiXvg" +
        "Le8JdsIEpzHt/7uxYo0j7xuNsILX4PKfaEB+jeUqDcR5fsUsHA9QBy3r7hiOJKtS" +
        "YigOaBWnNmbDyDG2Z23ysbbqIH/rXUUsCMaBLamuL2+rL833gyzK0Xwg7luvr1Bq" +
        "XOcerSGKjieCu8cnTf2dpms3zQ=="

    /** API base, without a trailing slash: the build's [BuildConfig.LICENCE_API], unless the
     *  JVM system property `velvarex.licence.api` points it elsewhere (read on each call). */
    val API_BASE: String
        get() = (System.getProperty("velvarex.licence.api") ?: BuildConfig.LICENCE_API).trimEnd('/')

    /** Background heartbeat period (ms). */
    const val HEARTBEAT_MS = 60_000L
}
