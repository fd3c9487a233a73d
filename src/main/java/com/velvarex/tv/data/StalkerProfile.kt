/*
 * Describes a Stalker portal account by portal and MAC, plus optional STB identity fields, and
 * round-trips it through JSON. The id joins the untrimmed portal with the normalised MAC, so MACs
 * differing only in case or separator give the same id. withIdentity and sameIdentity copy or
 * compare all four identity fields against an StbIdentity.
 */
package com.velvarex.tv.data

import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONObject

data class StalkerProfile(
    val portal: String,
    val mac: String,
    val serial: String = "",
    val deviceId: String = "",
    val deviceId2: String = "",
    val signature: String = "",
) : ServiceProfile {
    override val kind            get() = BackendKind.STALKER
    /**
     * A portal with trailing spaces gives a different id, though subtitle trims it.
     */
    override val id              get() = "stalker|$portal|${normalisedMac}"
    override val displayName     get() = normalisedMac
    override val subtitle        get() = portal.trim()
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun createBackend(): IptvBackend = StalkerApi(this)

    /** Copy with the given identity filled in. */
    fun withIdentity(i: StbIdentity) = copy(
        serial = i.serial, deviceId = i.deviceId,
        deviceId2 = i.deviceId2, signature = i.signature,
    )

    fun sameIdentity(i: StbIdentity) =
        serial == i.serial && deviceId == i.deviceId && deviceId2 == i.deviceId2 && signature == i.signature

    /** MAC upper-cased with ':' separators; a bare 12-digit MAC is split into pairs. */
    val normalisedMac: String
        get() {
            val up = mac.trim().uppercase().replace("-", ":")
            // "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", and so does "aabbccddeeff"; any
            // other colon-free length is left unsplit.
            return if (!up.contains(":") && up.length == 12) up.chunked(2).joinToString(":") else up
        }

    override fun toJson() = JSONObject().apply {
        put("type", "STALKER")
        put("portal", portal)
        put("mac", mac)
        put("serial", serial)
        put("device_id", deviceId)
        put("device_id2", deviceId2)
        put("signature", signature)
    }

    companion object {
        /**
         * Reads the same snake_case keys toJson writes, in constructor order.
         */
        fun fromJson(json: JSONObject) = StalkerProfile(
            json.str("portal"), json.str("mac"),
            json.str("serial"), json.str("device_id"), json.str("device_id2"), json.str("signature"),
        )
    }
}
