package com.velvarex.tv.player

import androidx.media3.exoplayer.ExoPlayer

/**
 * Hands a live preview ExoPlayer over to another screen for the same stream.
 *
 * Lifecycle: the preview REGISTERS its player for a stream id; the receiving
 * side CLAIMS the registration for that same stream and later CONSUMES the
 * claimed player, taking over ownership of it.
 *
 * Thread-safety: register/unregister/claim/consume are @Synchronized, so a
 * single ExoPlayer can never be handed out twice.
 */
object PreviewHandoff {
    /** Runtime flag; set via [disableAdopt] or directly. */
    @Volatile
    var adoptDisabled = false

    fun disableAdopt() { adoptDisabled = true }

    /**
     * -1 means nothing is registered. id, player and claimed change together, always under this
     * object's lock.
     */
    private var id: Int = -1
    private var player: ExoPlayer? = null
    private var claimed = false

    @Synchronized
    fun register(streamId: Int, exo: ExoPlayer) {
        // A new registration replaces any earlier one, claimed or not. The replaced player is no
        // longer tracked here.
        id = streamId
        player = exo
        claimed = false
    }

    /** Drop a registration. Owner-checked: only clears when [exo] is the
     *  player registered for [streamId] and it hasn't been claimed, so a
     *  stale release can't wipe a newer registration. */
    @Synchronized
    fun unregister(streamId: Int, exo: ExoPlayer) {
        // A claimed registration is only released by consumeClaimed.
        if (id == streamId && player === exo && !claimed) {
            id = -1
            player = null
        }
    }

    /**
     * Claim the registered player for [streamId]. Returns true (and marks the
     * registration claimed) only when a player is registered for that
     * exact stream.
     */
    @Synchronized
    fun claim(streamId: Int): Boolean {
        if (id != streamId || player == null) return false
        // Claiming doesn't hand over the player. It only stops unregister from dropping it until
        // consumeClaimed takes it.
        claimed = true
        return true
    }

    /** True if [claim] already succeeded for [streamId]. */
    @Synchronized
    fun isClaimed(streamId: Int): Boolean = id == streamId && claimed

    /**
     * Surrender a claimed player: returns it at most once and clears the
     * holder. A stale or mismatched [streamId], or no player, returns null
     * and does NOT clear.
     */
    @Synchronized
    fun consumeClaimed(streamId: Int?): ExoPlayer? {
        // A registered-but-unclaimed player is off-limits: only a claim transfers ownership.
        if (streamId == null || id != streamId || !claimed) return null
        val out = player ?: return null
        // Cleared before returning, so a second consume for the same stream returns null.
        player = null
        id = -1
        claimed = false
        return out
    }
}
