@file:JvmName("StorageKt")

package com.velvarex.tv.store

import com.velvarex.tv.data.ServiceProfile
import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.data.XtreamProfile
import com.velvarex.tv.data.str
import org.json.JSONObject

/**
 * Type matching ignores case, and the result is null when there is no known type and no "username"
 * field.
 */
fun serviceProfileFromJson(map: JSONObject): ServiceProfile? =
    when {
        map.str("type").uppercase() == "STALKER" -> StalkerProfile.fromJson(map)
        map.str("type").uppercase() == "XTREAM" -> XtreamProfile.fromJson(map)
        // Entries of unknown type that carry a "username" are read as Xtream profiles.
        map.has("username") -> XtreamProfile.fromJson(map)
        else -> null
    }
