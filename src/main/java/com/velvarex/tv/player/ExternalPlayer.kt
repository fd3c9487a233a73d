package com.velvarex.tv.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Hand a stream off to an installed third-party player.
 *
 * We use an ACTION_VIEW intent with the stream URL + its mime + the
 * channel title, and let whichever player the user picks open it.
 *
 * Nothing is hard-coded to any one player: we query whatever is installed.
 */
object ExternalPlayer {
    /**
     * Fallback type when the caller passes no mime; the player query also uses it.
     */
    private const val VIDEO_MIME = "video/*"

    /** A minimal view intent for [uri]; the shared basis for query + launch. */
    private fun viewIntent(uri: Uri, mime: String?): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime ?: VIDEO_MIME)

    /** Installed packages (other than this app) that can open a video URL, sorted by label. */
    fun installedPlayers(context: Context): List<ExternalPlayerApp> {
        val pm = context.packageManager
        // The URI only drives app resolution, so a placeholder lets us list
        // players before we have a real stream link.
        val probe = Uri.parse("https://example.com/stream.mp4")
        // A failing query is treated as "no players" rather than crashing the caller.
        val resolved = try {
            pm.queryIntentActivities(viewIntent(probe, VIDEO_MIME), PackageManager.MATCH_DEFAULT_ONLY)
        } catch (_: Throwable) {
            emptyList()
        }
        // One app can expose several matching activities, so entries are deduplicated per package
        // (first one kept) and then sorted by label, ignoring case.
        return resolved
            .mapNotNull { ri ->
                val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                // Keeps this app from listing itself as an external player.
                if (pkg == context.packageName) return@mapNotNull null // not ourselves
                ExternalPlayerApp(pkg, ri.loadLabel(pm).toString())
            }
            .distinctBy { it.pkg }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Open [url] in [pkg]; when it's null, show the system chooser.
     *
     * Metadata is carried in several extras:
     *  - `title`      — the channel title
     *  - `secure_uri` — always true
     *  - `headers`           — a flat [name, value, …] `String[]`
     *  - `User-Agent` string — the User-Agent header value, if one is given
     *
     * Returns false when starting the activity fails.
     */
    fun launch(
        context: Context,
        url: String,
        mime: String?,
        title: String,
        headers: Map<String, String>,
        pkg: String?,
    ): Boolean {
        val uri = Uri.parse(url)
        val intent = viewIntent(uri, mime).apply {
            // Required when context is not an Activity; starting an activity from such a context
            // without it throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("title", title)
            putExtra("secure_uri", true)
            if (headers.isNotEmpty()) {
                val pairs = ArrayList<String>()
                // Pairs are flattened in map order, e.g. {"User-Agent": "X", "Referer": "Y"}
                // becomes ["User-Agent", "X", "Referer", "Y"].
                headers.forEach { (k, v) -> pairs.add(k); pairs.add(v) }
                putExtra("headers", pairs.toTypedArray())
                // The name is matched ignoring case, and the first match wins. The extra key is
                // always spelled "User-Agent", whatever the header's own casing.
                headers.entries.firstOrNull { it.key.equals("User-Agent", true) }
                    ?.let { putExtra("User-Agent", it.value) }
            }
        }
        val launchIntent = if (pkg != null) {
            // Resolution is limited to pkg. If that app can't handle the intent, startActivity
            // throws and launch returns false.
            intent.setPackage(pkg)
        } else {
            // The chooser is a separate intent, so it needs its own NEW_TASK flag to start from a
            // non-Activity context.
            Intent.createChooser(intent, "Play with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(launchIntent); true
        } catch (_: Exception) {
            false
        }
    }
}
