package com.velvarex.tv.licence

import org.json.JSONObject

/** An error returned by the licence API — carries the server's short `code` so callers can map
 *  it to a friendly message. */
class LicenceApiError(
    val code: String,
    message: String,
    val status: Int,
    /** The parsed error envelope, null when absent. */
    val body: JSONObject? = null,
) : Exception(message) {
    /**
     * Exact, case-sensitive match; any other code gives false.
     */
    val isOffline get() = code == "OFFLINE"
}
