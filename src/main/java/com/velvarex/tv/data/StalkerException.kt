/*
 * A portal error with three flags; the base exception receives true when any of them is set.
 */
package com.velvarex.tv.data

class StalkerException(
    message: String,
    val rateLimited: Boolean = false,
    val transient: Boolean = false,
    val authFailed: Boolean = false,
) : BackendException(message, rateLimited || transient || authFailed)
