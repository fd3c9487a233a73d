package com.velvarex.tv.data

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

/**
 * One media service kind (Xtream portal, Stalker middleware, M3U playlist, …),
 * the persisted description that reconstructs it, and its factory for the live
 * [IptvBackend].
 */
interface ServiceProfile {
    /** Stable identity of this profile. */
    val id: String

    /** Which backend kind this profile describes. */
    val kind: BackendKind

    /** Primary label of the service. */
    val displayName: String

    /** Secondary label shown under the display name. */
    val subtitle: String

    /** Serialize this profile to JSON. */
    fun toJson(): JSONObject

    /** Build the backend for this profile. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun createBackend(): IptvBackend
}
