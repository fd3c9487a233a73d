package com.velvarex.tv.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Returns (scheme, host[:port]/path) with the host lowercased.
 */
fun stalkerBaseFromLanding(landed: String): Pair<String, String> {
    val url = landed.toHttpUrl()
    val scheme = if (url.scheme == "https") "https" else "http"
    val authority =
        buildString {
            append(url.host.lowercase())
            // The port is kept only when it is not the scheme default: http :80 is dropped, :8080
            // is kept.
            if (url.port != HttpUrl.defaultPort(url.scheme)) append(":${url.port}")
        }
    // Trailing slashes and landing pages are stripped down to the portal root.
    val path =
        url.encodedPath
            .replace(Regex("/+$"), "")
            .replace(Regex("/(index\\.html|portal\\.php)$"), "")
            .replace(Regex("/c$"), "") // entered ".../portal/c/" — strip to portal root
            .replace(Regex("/+$"), "")
    return scheme to "$authority$path"
}
