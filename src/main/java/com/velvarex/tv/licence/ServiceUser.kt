package com.velvarex.tv.licence

/** One device using a service on the user's account. */
data class ServiceUser(
    val id: Long,
    val platform: String,
    val model: String?,
    /** Last service connected with. */
    val serviceName: String?,
    val portal: String?,
    /** Fallback for [lastUsedMs] when [lastConnectedAtMs] is missing. */
    val lastSeenMs: Long?,
    /** Preferred over [lastSeenMs] for [lastUsedMs]. */
    val lastConnectedAtMs: Long?,
    val active: Boolean,
    val samePortal: Boolean,
) {
    val label: String
        get() {
            // A null or blank model counts as absent, so the label is just the platform name.
            val m = model?.trim().orEmpty()
            val base = platformDisplayName(platform)
            return if (m.isNotEmpty()) "$base · $m" else base
        }

    /**
     * Null only when both times are missing.
     */
    val lastUsedMs: Long?
        get() = lastConnectedAtMs ?: lastSeenMs
}
