/*
 * Turns an account JSON body into an immutable AccountInfo holding a list of DeviceInfo entries.
 * Missing fields fall back to org.json defaults (empty strings, zero numbers, false flags), except
 * macSource and status, which default to "minted" and "pending". Timestamp strings go to
 * LicenceApi.parseIsoOrNull.
 */
package com.velvarex.tv.licence

import org.json.JSONArray
import org.json.JSONObject

/** Immutable account snapshot. */
data class AccountInfo(
    val email: String,
    val mac: String,
    val macSource: String,
    val status: String,
    val activatedAtMs: Long?,
    val expiresAtMs: Long?,
    val pendingDays: Int,
    /** The id of this device on the account. Not an "active" flag. */
    val thisDeviceId: Long,
    val deviceCount: Int,
    val maxDevices: Int,
    val parentalPin: String,
    val activeDeviceId: Long?,
    val devices: List<DeviceInfo>
) {
    /**
     * from reads every field with opt getters, so missing keys give defaults instead of throwing.
     * A missing activeDeviceId and an explicit JSON null both give null, because isNull is true
     * for either.
     */
    companion object {
        /** Build from an account JSON body; entries that are not objects are skipped. */
        fun from(j: JSONObject): AccountInfo {
            // An absent or non-array devices field becomes an empty array, so devices ends up an
            // empty list.
            val arr = j.optJSONArray("devices") ?: JSONArray()
            // An empty model and the literal "null" that optString returns for a JSON null both
            // become a null model.
            return AccountInfo(
                email = j.optString("email"),
                mac = j.optString("mac"),
                macSource = j.optString("macSource", "minted"),
                status = j.optString("status", "pending"),
                activatedAtMs = LicenceApi.parseIsoOrNull(j.optString("activatedAt")),
                expiresAtMs = LicenceApi.parseIsoOrNull(j.optString("expiresAt")),
                pendingDays = j.optInt("pendingDays"),
                thisDeviceId = j.optLong("thisDeviceId"),
                deviceCount = j.optInt("deviceCount"),
                maxDevices = j.optInt("maxDevices"),
                parentalPin = j.optString("parentalPin"),
                activeDeviceId = if (j.isNull("activeDeviceId")) null
                else j.optLong("activeDeviceId"),
                devices = (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { d ->
                        DeviceInfo(
                            id = d.optLong("id"),
                            platform = d.optString("platform"),
                            model = d.optString("model").let { m -> if (m.isNullOrEmpty() || m == "null") null else m },
                            firstSeenMs = LicenceApi.parseIsoOrNull(d.optString("firstSeen")),
                            lastSeenMs = LicenceApi.parseIsoOrNull(d.optString("lastSeen")),
                            revoked = d.optBoolean("revoked"),
                            thisDevice = d.optBoolean("thisDevice"),
                            active = d.optBoolean("active")
                        )
                    }
                }
            )
        }
    }
}
