/*
 * Wraps a suspend lookup of a Stalker profile's service users, turning any thrown failure into
 * null.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.licence.ServiceUser

internal class BusyLineUsersLookup(
    private val lookup: suspend (profile: StalkerProfile) -> List<ServiceUser>?,
    private val profile: StalkerProfile,
) {
    suspend fun fetch(): List<ServiceUser>? =
        runCatching { lookup(profile) }.getOrNull()
}
