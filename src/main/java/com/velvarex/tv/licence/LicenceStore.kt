package com.velvarex.tv.licence

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the device's activation (device token, licence, email, MAC and its source) and
 * the grace-period cache — the last heartbeat's wall time and the server time it
 * reported — used by [withinGrace].
 *
 * [clear] wipes both.
 */
class LicenceStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("velvarex", Context.MODE_PRIVATE)

    val deviceToken: String?
        get() = prefs.getString(K_TOKEN, null)

    /** The portal licence this device is paired with. */
    val licence: String?
        get() = prefs.getString(K_LICENCE, null)

    val email: String?
        get() = prefs.getString(K_EMAIL, null)

    /** The MAC registered for this device on its licence, and where it came from. */
    val mac: String?
        get() = prefs.getString(K_MAC, null)
    val macSource: String?
        get() = prefs.getString(K_MAC_SOURCE, null)

    /** Wall time of the most recent heartbeat the portal answered, or null if never. */
    val lastHeartbeatMs: Long?
        get() = prefs.getLong(K_LAST_BEAT, -1L).takeIf { it > 0 }

    /** Highest server-reported time ever seen — defeats winding the device clock back
     *  to extend the grace window. */
    val lastServerTimeMs: Long?
        get() = prefs.getLong(K_SERVER_TIME, -1L).takeIf { it > 0 }

    /** Stores a new activation. */
    fun saveActivation(deviceToken: String, licence: String, email: String, mac: String, macSource: String) {
        // All five values go in one edit, so they are stored together; the heartbeat cache is left
        // as it was.
        prefs.edit()
            .putString(K_TOKEN, deviceToken)
            .putString(K_LICENCE, licence)
            .putString(K_EMAIL, email)
            .putString(K_MAC, mac)
            .putString(K_MAC_SOURCE, macSource)
            .apply()
    }

    /** Replaces only the stored licence. */
    fun saveLicence(licence: String) {
        prefs.edit().putString(K_LICENCE, licence).apply()
    }

    /** Stores the device MAC and where it was read from. */
    fun saveMac(mac: String, source: String) {
        prefs.edit().putString(K_MAC, mac).putString(K_MAC_SOURCE, source).apply()
    }

    /** Records a heartbeat the portal answered at [serverTimeMs]. The client clock is only
     *  trusted going forward — see [withinGrace]. */
    fun saveHeartbeat(serverTimeMs: Long) {
        // The inner apply is Kotlin's scope function on the editor; the trailing apply() writes
        // the edit.
        prefs.edit().putLong(K_LAST_BEAT, System.currentTimeMillis()).apply {
            // Reads the value stored before this edit, so the comparison is against what was last
            // persisted.
            val last = lastServerTimeMs
            // The server time only ever moves forward; an equal or older value leaves the stored
            // one in place.
            if (last == null || serverTimeMs > last) {
                putLong(K_SERVER_TIME, serverTimeMs)
            }
        }.apply()
    }

    /** Drops the activation and the grace-period cache entirely. */
    fun clear() {
        // Every key is removed in one edit and written with a single apply.
        prefs.edit().also { e ->
            listOf(
                K_TOKEN, K_LICENCE, K_EMAIL, K_MAC, K_MAC_SOURCE,
                K_LAST_BEAT, K_SERVER_TIME,
            ).forEach { e.remove(it) }
        }.apply()
    }

    /**
     * Renaming any key leaves values saved under the old name unread.
     */
    private companion object {
        const val K_TOKEN = "velvarex_device_token"
        const val K_LICENCE = "velvarex_licence"
        const val K_EMAIL = "velvarex_licence_email"
        const val K_MAC = "velvarex_licence_mac"
        const val K_MAC_SOURCE = "velvarex_licence_mac_source"
        /**
         * Both long values read back as null when stored as zero or negative.
         */
        const val K_LAST_BEAT = "velvarex_licence_last_beat"
        const val K_SERVER_TIME = "velvarex_licence_server_time"
    }
}
