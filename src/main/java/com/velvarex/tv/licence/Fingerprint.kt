package com.velvarex.tv.licence

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Stable hardware fingerprint used to identify this install to the licence server.
 *
 * Contract:
 *   raw identity (in priority order)
 *     1. nic:<AA:BB:CC:DD:EE:FF>  factory ethernet/wifi MAC read from the kernel.
 *     2. aid:<android_id>         Settings.Secure android_id, when usable.
 *     3. install:<hex>            locally-generated, persisted to app-private prefs
 *                                 (velvarex_install_id) — survives reboots, not uninstall.
 *   fingerprint = hex(SHA-256("velvarex:" + platform + ":" + <raw identity>))
 *
 * `platform` is "firetv" on Amazon devices, "androidtv" otherwise.
 */
object Fingerprint {

    /** `firetv` vs `androidtv` by manufacturer. */
    fun platform(): String =
        if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "firetv" else "androidtv"

    /**
     * Returns 64 lowercase hex chars (32-byte SHA-256). Changing the prefix or platform string
     * changes every fingerprint; the flag is true only for the install-id path.
     */
    fun resolve(context: Context): DeviceFingerprint {
        val (raw, ephemeral) = rawIdentity(context)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(("velvarex:" + platform() + ":" + raw).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return DeviceFingerprint(hash, ephemeral)
    }

    private fun rawIdentity(context: Context): Pair<String, Boolean> {
        // 1. factory ethernet/wifi MAC from the kernel.
        readHardwareMac()?.let { return "nic:$it" to false }
        // 2. Settings.Secure android_id — fallback for devices with no readable NIC MAC.
        val aid = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // A blank android_id or this one fixed value is not used, and the install id is used
        // instead.
        val usable = !aid.isNullOrBlank() && aid != "9774d56d682e549c"
        if (usable) return "aid:$aid" to false
        // 3. local install id — ephemeral on reinstall.
        return "install:${installId(context)}" to true
    }

    /**
     * Read a factory hardware MAC from /sys/class/net/<iface>/address. Best-effort probe of the
     * common interfaces; all-zero and "02:00:00:00:00:00" addresses are rejected. Returns null
     * when none is readable (then we fall back to android_id).
     */
    private fun readHardwareMac(): String? {
        // The first valid interface wins, so reordering this list can change the fingerprint on
        // devices with several NICs.
        for (iface in listOf("eth0", "wlan0", "eth1", "wlan1")) {
            try {
                val f = File("/sys/class/net/$iface/address")
                if (f.exists()) {
                    // trim drops the trailing newline from sysfs; uppercase keeps the regex and
                    // the stored form consistent.
                    val mac = f.readText().trim().uppercase()
                    val valid = mac.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$"))
                    if (valid && mac != "00:00:00:00:00:00" && mac != "02:00:00:00:00:00") return mac
                }
            } catch (e: Exception) {
                // unreadable interface, try the next one
            }
        }
        return null
    }

    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences("velvarex", Context.MODE_PRIVATE)
        prefs.getString("velvarex_install_id", null)
            ?.takeIf { it.length == 32 }?.let { return it }
        // 16 random bytes become 32 hex chars, which matches the length check above.
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hex = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("velvarex_install_id", hex).apply()
        return hex
    }
}
