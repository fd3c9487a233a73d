package com.velvarex.tv.data

/**
 * Thrown by a Backend call that fails; [busy] lets callers tell a transient
 * server busy-state apart from a real failure.
 */
open class BackendException(message: String, val busy: Boolean = false) : Exception(message)
