package com.velvarex.tv.data

/**
 * Resolves a portal artwork value against the portal origin. Relative paths are
 * joined to the origin; an already-absolute URL is returned unchanged. A blank value,
 * or a relative value with no origin, resolves to nothing.
 */
fun stalkerImage(raw: String, origin: String?): String? {
    val v = raw.trim()
    return when {
        v.isEmpty() -> null
        // Also matches https. This is checked before origin, so absolute URLs resolve even without
        // one.
        v.startsWith("http") -> v
        origin == null -> null
        v.startsWith("/") -> origin + v
        else -> "$origin/$v"
    }
}
