/*
 * Turns an account's user_info JSON object into an AccountInfo, with the expiry scaled to
 * milliseconds and output formats falling back to hls when the array is absent.
 */
package com.velvarex.tv.data

import org.json.JSONObject

data class AccountInfo(
    val username: String,
    val status: String,
    val isTrial: Boolean,
    val activeConnections: Int,
    val maxConnections: Int,
    val expiryMillis: Long?,
    val allowedFormats: List<String>,
) {
    /**
     * The check ignores case, so "Active" or "ACTIVE" both count; any other status is inactive.
     */
    val isActive: Boolean get() = status.lowercase() == "active"

    companion object {
        fun fromJson(json: JSONObject): AccountInfo {
            val u = json.optJSONObject("user_info") ?: JSONObject()
            // exp_date is taken as seconds and multiplied by 1000 below, so 1700000000 becomes
            // 1700000000000 ms; a null stays null.
            val exp = u.longOrNull("exp_date")
            val fmt = u.optJSONArray("allowed_output_formats")?.let { arr ->
                (0 until arr.length()).map { arr.opt(it).toString() }
            } ?: listOf("hls")
            return AccountInfo(
                username = u.str("username"),
                status = u.str("status", "Unknown"),
                isTrial = u.str("is_trial") == "1",
                activeConnections = u.intOr("active_cons"),
                maxConnections = u.intOr("max_connections", 1),
                expiryMillis = exp?.times(1000),
                allowedFormats = fmt,
            )
        }
    }
}
