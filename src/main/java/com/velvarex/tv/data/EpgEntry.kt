package com.velvarex.tv.data

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * One EPG programme.
 * Titles and descriptions from [fromJson] come base64-encoded and are decoded to UTF-8 here.
 */
data class EpgEntry(
    val title: String,
    val description: String,
    val startTimestamp: Long?,
    val stopTimestamp: Long?,
    /** Raw start as returned by the portal, "YYYY-MM-DD HH:MM:SS" */
    val startRaw: String,
    val hasArchive: Boolean,
    /** Already-formatted start time (Stalker "t_time"). */
    val startLabel: String = "",
) {
    /**
     * Portal timestamps are in seconds, but Date and display code take milliseconds.
     */
    val startMillis: Long? get() = startTimestamp?.let { it * 1000 }
    val stopMillis: Long? get() = stopTimestamp?.let { it * 1000 }

    /** Start time formatted for display, e.g. "1:00 PM". */
    val timeLabel: String
        get() {
            startMillis?.let {
                // A real timestamp beats the portal's preformatted label. It is shown in the
                // device's default time zone and locale.
                return SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(it))
            }
            if (startLabel.isNotBlank()) return startLabel
            // fallback: parse HH:MM out of raw "YYYY-MM-DD HH:MM:SS"
            val parts = startRaw.split(" ")
            // Turns "HH:MM:SS" into "HH:MM". Gives an empty string unless the raw value has
            // exactly one space.
            return if (parts.size == 2) parts[1].substringBeforeLast(":") else ""
        }

    fun isLiveAt(nowSec: Long): Boolean =
        startTimestamp?.let { s ->
            val e = stopTimestamp ?: (s + 3600)
            // The window includes the start and excludes the stop. With no stop time, one hour is
            // assumed, so start 1000 is live for 1000..4599.
            nowSec in s until e
        } ?: false

    /** Minutes in this programme's air time (0 when timestamps are missing). */
    val durationMinutes: Int
        get() {
            val s = startTimestamp ?: return 0
            val e = stopTimestamp ?: return 0
            // Rounds to the nearest minute, so 90 seconds becomes 2. A stop before the start gives
            // 0, not a negative.
            return ((e - s) / 60.0).roundToInt().coerceAtLeast(0)
        }

    /** Catchup start: "YYYY-MM-DD:HH-MM" derived from the raw start. */
    val catchupStart: String
        get() {
            val parts = startRaw.split(" ") // ["YYYY-MM-DD", "HH:MM:SS"]
            // Input not shaped as "date time" is passed through unchanged.
            if (parts.size != 2) return startRaw
            val hhmm = parts[1].split(":")
            if (hhmm.size < 2) return startRaw
            return "${parts[0]}:${hhmm[0]}-${hhmm[1]}"
        }

    companion object {
        private fun decodeB64(v: String): String {
            if (v.isEmpty()) return ""
            return try {
                String(Base64.decode(v, Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: Exception) {
                // Undecodable input is kept as-is, so plain-text fields survive.
                v
            }
        }

        fun fromJson(json: JSONObject): EpgEntry = EpgEntry(
            title = decodeB64(json.str("title")),
            description = decodeB64(json.str("description")),
            startTimestamp = json.longOrNull("start_timestamp"),
            stopTimestamp = json.longOrNull("stop_timestamp"),
            startRaw = json.str("start"),
            hasArchive = json.str("has_archive") == "1",
        )

        /** Stalker EPG item; fields are plain, the start time comes pre-formatted. */
        fun fromStalker(json: JSONObject): EpgEntry = EpgEntry(
            title = json.str("name").ifEmpty { json.str("t_time") },
            description = json.str("descr"),
            startTimestamp = json.longOrNull("start_timestamp"),
            stopTimestamp = json.longOrNull("stop_timestamp"),
            startRaw = json.str("time"),
            hasArchive = false,
            startLabel = json.str("t_time"),
        )
    }
}
