/*
 * Looks up the STB identity held for a profile's normalised MAC, yielding null whenever the lookup
 * throws.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.data.StbIdentity

internal class HeldIdentityLookup(
    private val lookup: suspend (normalisedMac: String) -> StbIdentity?,
    private val profile: StalkerProfile,
) {
    suspend fun fetch(): StbIdentity? =
        runCatching { lookup(profile.normalisedMac) }.getOrNull()
}
