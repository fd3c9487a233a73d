package com.velvarex.tv.player

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shared OkHttp client for stream fetches, plus helpers to create fresh
 * per-session clients and to release them off the calling thread.
 */
object StreamHttp {
    /**
     * Volatile so other threads read the current client without locking.
     */
    @Volatile
    var client: OkHttpClient = build()
        private set

    /** The builder every client here shares — one source of truth for the
     *  connect/read timeouts and redirect/retry settings. */
    private fun build(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // Follow redirects (including HTTP↔HTTPS) and retry connection-level failures.
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /** A fresh client for a new playback session (own dispatcher + connection
     *  pool). Not installed into [client]. */
    fun newStreamClient(): OkHttpClient = build()

    /** Release a replaced/abandoned client on a background daemon thread:
     *  cancels its calls and evicts its pooled connections. */
    fun dropClient(c: OkHttpClient?) {
        // Null is a no-op, so callers can pass a client that was never created.
        if (c == null) return
        // Teardown runs off the caller's thread. The daemon flag keeps the thread from holding the
        // process open.
        Thread({
            try {
                // Cancel in-flight calls first so their connections become idle, then evict the
                // idle ones. Teardown errors are ignored, since the client is abandoned either
                // way.
                c.dispatcher.cancelAll()
                c.connectionPool.evictAll()
            } catch (_: Exception) {}
        }, "stream-drop").apply { isDaemon = true }.start()
    }
}
