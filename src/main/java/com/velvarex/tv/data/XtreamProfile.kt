package com.velvarex.tv.data

import org.json.JSONObject

/** An Xtream-Codes account (host + username + password). */
data class XtreamProfile(
    val host: String,        // provider host, with or without scheme
    val username: String,
    val password: String,
) : ServiceProfile {
    override val kind            get() = BackendKind.XTREAM
    override val id              get() = "xtream|$baseUrl|$username"
    override val displayName     get() = username
    override val subtitle        get() = host.trim()
    override fun createBackend(): IptvBackend = XtreamApi(this)

    /** host trimmed, trailing slashes removed, https:// added when no scheme is given */
    val baseUrl: String
        get() {
            val h = host.trim().replace(Regex("/+$"), "")
            return if (h.startsWith("http://") || h.startsWith("https://")) h else "https://$h"
        }

    /**
     * Keys must match those read back in fromJson.
     */
    override fun toJson() = JSONObject().apply {
        put("type", "XTREAM")
        put("host", host); put("username", username); put("password", password)
    }

    companion object {
        fun fromJson(json: JSONObject) = XtreamProfile(json.str("host"), json.str("username"), json.str("password"))
    }
}
