/*
 * Enumerates four authentication states, from not yet known through logged in.
 */
package com.velvarex.tv.state

enum class AuthStatus { UNKNOWN, LOGGED_OUT, LOGGING_IN, LOGGED_IN }
