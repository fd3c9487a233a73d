package com.velvarex.tv.player

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import com.velvarex.tv.R
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Player → its dedicated OkHttp client (see [StreamHttp.newStreamClient]), so the client can be
 *  dropped when that player is released. Synchronised map with weak player keys. */
private val playerClients: MutableMap<ExoPlayer, okhttp3.OkHttpClient> =
    Collections.synchronizedMap(WeakHashMap())

/** Removes a player's dedicated HTTP client from the map and hands it to [StreamHttp.dropClient].
 *  Call when the player is released. */
fun dropPlayerConnection(exo: ExoPlayer) {
    // The entry is missing if this player was never mapped or was already dropped, so the client
    // passed on may be null.
    val client = playerClients.remove(exo)
    StreamHttp.dropClient(client)
}

/**
 * Builds an ExoPlayer that loads media through its own OkHttp client with the given [headers]
 * (the User-Agent falls back to a default), prefers the FFmpeg extension renderers, and seeks in
 * 10 s steps.
 */
fun buildExoPlayer(context: Context, headers: Map<String, String>): ExoPlayer {
    // The User-Agent key is matched case-insensitively; if it is absent the default applies.
    val userAgent = headers.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value ?: "VelvaRex/1.0"
    // The User-Agent is passed via setUserAgent, so pull it out of the custom map (matched
    // case-insensitively) and pass only the rest via setDefaultRequestProperties.
    val otherHeaders = headers.filterKeys { !it.equals("User-Agent", ignoreCase = true) }
    // Dedicated per-player HTTP client, dropped via dropPlayerConnection() when the player is released.
    val client = StreamHttp.newStreamClient()
    val httpFactory = OkHttpDataSource.Factory(client).setUserAgent(userAgent).apply {
        if (otherHeaders.isNotEmpty()) setDefaultRequestProperties(otherHeaders)
    }
    // Extension (FFmpeg) renderers are tried before the platform decoders.
    val renderersFactory = DefaultRenderersFactory(context)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
    // Logs once per built player whether the FFmpeg decoders can be used.
    Log.i(
        "VelvaRex",
        "Ffmpeg available=${FfmpegLibrary.isAvailable()} version=${FfmpegLibrary.getVersion()}",
    )
    // Seek back/forward by 10 s.
    return ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
        .setSeekBackIncrementMs(10_000)
        .setSeekForwardIncrementMs(10_000)
        .build()
        .also { exo -> playerClients[exo] = client }   // map for eviction on release (dropPlayerConnection)
}

/**
 * While [exo] is actually playing, register a [MediaSession] to claim the transport (so the TV's
 * pause/mute keys target this player) and hold the screen awake via [ScreenAwake]. Both are
 * released on pause/end/dispose.
 */
@Composable
fun KeepAwakeWhilePlaying(exo: ExoPlayer, who: String) {
    val ctx = LocalContext.current
    // Seeded from the player, then re-read after the listener is attached so a change in between
    // is not missed.
    val playing = remember { mutableStateOf(exo.isPlaying) }
    DisposableEffect(exo) {
        val l = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
        }
        exo.addListener(l)
        playing.value = exo.isPlaying
        onDispose { exo.removeListener(l) }
    }
    val isPlaying = playing.value
    // Keyed on isPlaying, so each play/pause flip disposes the previous hold and session before
    // the next effect runs.
    DisposableEffect(exo, isPlaying) {
        // While paused or ended nothing is held, and the disposer has nothing to release.
        if (!isPlaying) return@DisposableEffect onDispose { }
        ScreenAwake.hold(ctx, who)
        // Claim the transport for the DURATION of this playback only; released in onDispose. A
        // MediaSession failure must not break playback, so the creation is guarded.
        val session = runCatching { MediaSession.Builder(ctx.applicationContext, exo).setId("velvarex-$who").build() }.getOrNull()
        // Session and screen hold are released together, whether the cause is a pause, a new
        // player or leaving composition.
        onDispose {
            session?.release()
            ScreenAwake.release(ctx, who)
        }
    }
}

/** Claim audio focus (media usage, movie content) with automatic focus handling. */
private fun takeAudioFocus(player: ExoPlayer) {
    player.setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
        true,
    )
}

/** The HTTP status behind an ExoPlayer playback [Throwable], or null. The status is often wrapped
 *  several causes deep, so walk up to six levels of the cause chain for
 *  [HttpDataSource.InvalidResponseCodeException]. */
fun httpStatusOf(error: Throwable?): Int? {
    var t = error
    var depth = 0
    // At most six throwables are checked: the error itself and five causes. This also ends a cause
    // chain that loops. A null error gives null.
    while (t != null && depth++ < 6) {
        if (t is HttpDataSource.InvalidResponseCodeException) return t.responseCode
        t = t.cause
    }
    return null
}

/**
 * Builds a player for [url] (with [headers]), takes audio focus, prepares and plays it (with
 * [mimeType] if given), applies [muted], and keeps Compose fed via [onState]. The player is
 * released and its HTTP client dropped when the owning composable leaves.
 */
@Composable
fun rememberManagedPlayer(url: String, headers: Map<String, String>, mimeType: String?, muted: Boolean = false, onState: (PlaybackState) -> Unit): ExoPlayer {
    val ctx = LocalContext.current
    // Fresh build per `url`.
    val exo = remember(url) { buildExoPlayer(ctx, headers).also { takeAudioFocus(it) } }
    // A mimeType change alone re-sets the item on the same player without rebuilding it.
    LaunchedEffect(url, mimeType) {
        // null mimeType ⇒ no setMimeType ⇒ ExoPlayer detects the format itself.
        val b = MediaItem.Builder().setUri(url)
        if (mimeType != null) b.setMimeType(mimeType)
        val item = b.build()
        // A format with no media source in this build (DASH) makes setMediaItem throw: shown
        // as a playback error instead of ending the app.
        try {
            exo.setMediaItem(item)
        } catch (e: IllegalStateException) {
            onState(PlaybackState(isBuffering = false, errorCode = "Unsupported stream format"))
            return@LaunchedEffect
        }
        exo.prepare()
        exo.playWhenReady = true
    }
    LaunchedEffect(exo, muted) { exo.volume = if (muted) 0f else 1f }
    DisposableEffect(exo) {
        var state = PlaybackState()
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // isPlaying is read from the player rather than derived, because buffering or
                // ending can change it without a matching state here.
                state = state.copy(isBuffering = playbackState == Player.STATE_BUFFERING, isPlaying = exo.isPlaying, isEnded = playbackState == Player.STATE_ENDED)
                onState(state)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { state = state.copy(isPlaying = isPlaying); onState(state) }
            // An error clears buffering and playing but leaves isEnded as it was.
            override fun onPlayerError(error: PlaybackException) { state = state.copy(isBuffering = false, isPlaying = false, errorCode = error.errorCodeName, httpStatus = httpStatusOf(error)); onState(state) }
        }
        exo.addListener(listener)
        // The listener is removed first, so onState gets nothing from the released player. The
        // HTTP client is dropped only after release.
        onDispose { exo.removeListener(listener); exo.release(); dropPlayerConnection(exo) }
    }
    return exo
}

/** Renders ExoPlayer's video onto a full-size [TextureView]. Clears and rebinds the player's video
 *  surface when the view is created. */
@Composable
fun VideoSurface(exo: ExoPlayer, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                // Without clearing, a surface still bound from another view could keep receiving
                // frames.
                exo.clearVideoSurface()   // replace any surface another view holds…
                exo.setVideoTextureView(this)          // …with this TextureView
            }
        },
        modifier = modifier,
    )
}

/**
 * Preview video surface: a [PlayerView] inflated from R.layout.home_preview, with the controller
 * disabled, the last frame kept across player resets and a transparent shutter.
 */
@Composable
fun CoverVideoSurface(exo: ExoPlayer, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.home_preview, null) as PlayerView).apply {
                useController = false
                setKeepContentOnPlayerReset(true)
                setShutterBackgroundColor(Color.TRANSPARENT)
                player = exo
            }
        },
        modifier = modifier,
    )
}

/**
 * Inline preview: builds its own player (via [buildExoPlayer]), resolves the stream URL with
 * [resolveUrl], sniffs its MIME type, and plays it in a [CoverVideoSurface], keeping the screen
 * awake while playing. [handoffId] non-null opts into PreviewHandoff: a claimed player is not
 * released when the preview leaves composition.
 */
@Composable
fun InlinePreview(headers: Map<String, String>, modifier: Modifier = Modifier, handoffId: Int? = null, resolveUrl: suspend () -> String?) {
    val ctx = LocalContext.current
    // Not keyed: one player for the whole time this preview is in composition.
    val exo = remember { buildExoPlayer(ctx, headers) }
    // Runs once. A null URL leaves the player idle and the surface blank.
    LaunchedEffect(Unit) {
        try {
            val url = resolveUrl() ?: return@LaunchedEffect
            val mime = resolveStreamMime(url, headers)
            val b = MediaItem.Builder().setUri(url)
            if (mime != null) b.setMimeType(mime)
            exo.setMediaItem(b.build())
            exo.prepare()
            exo.playWhenReady = true
            // Handoff (opt-in via handoffId): expose THIS player so the caller can CLAIM it —
            // claim cancels our dispose-release below.
            handoffId?.let { PreviewHandoff.register(it, exo) }
        } catch (_: Exception) { /* resolve failed: leave blank; KeepAwake no-ops while paused */ }
    }
    KeepAwakeWhilePlaying(exo, "preview")
    // Only non-claimed previews release with the tile; a claimed one is left to its claimant.
    DisposableEffect(Unit) {
        onDispose {
            val claimed = handoffId != null && PreviewHandoff.isClaimed(handoffId)
            if (!claimed) {
                // Unregistered before release, so no one can claim a released player.
                if (handoffId != null) PreviewHandoff.unregister(handoffId, exo)
                exo.release()
                dropPlayerConnection(exo)
            }
        }
    }
    CoverVideoSurface(exo, modifier)
}

/**
 * Drives an already-built ExoPlayer the caller hands over: takes audio focus once and reports the
 * current play state when adopted, relays state changes via [onState] and the first rendered frame
 * via [onFirstFrame], and releases the player (dropping its HTTP client) when the composable leaves.
 */
@Composable
fun rememberAdoptedPlayer(exo: ExoPlayer, onFirstFrame: () -> Unit, onState: (PlaybackState) -> Unit): ExoPlayer {
    LaunchedEffect(exo) {
        takeAudioFocus(exo)
        // Listeners fire only on changes, so the adopted player's current state is reported once
        // up front.
        onState(PlaybackState(isBuffering = false, isPlaying = exo.isPlaying))
    }
    DisposableEffect(exo) {
        var state = PlaybackState()
        val listener = object : Player.Listener {
            // Fires again whenever a new surface or item renders its first frame, not only once
            // per player.
            override fun onRenderedFirstFrame() = onFirstFrame()
            override fun onPlaybackStateChanged(playbackState: Int) {
                state = state.copy(isBuffering = playbackState == Player.STATE_BUFFERING, isPlaying = exo.isPlaying, isEnded = playbackState == Player.STATE_ENDED)
                onState(state)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { state = state.copy(isPlaying = isPlaying); onState(state) }
            override fun onPlayerError(error: PlaybackException) { state = state.copy(isBuffering = false, isPlaying = false, errorCode = error.errorCodeName, httpStatus = httpStatusOf(error)); onState(state) }
        }
        exo.addListener(listener)
        onDispose { exo.removeListener(listener); exo.release(); dropPlayerConnection(exo) }
    }
    return exo
}

/** Cheap content-type / extension sniff for the preview path. Returns
 *  `MimeTypes.APPLICATION_M3U8` / `APPLICATION_MPD` for adaptive streams, or null for anything
 *  else (or on failure) to leave ExoPlayer's own format detection in charge.
 *
 *  First checks the extension of the URL path (query stripped); otherwise sends a 2-byte ranged GET
 *  with the given headers (plus a fallback User-Agent) and checks the response Content-Type and the
 *  final post-redirect URL. The body is never read; the response is closed immediately. */
suspend fun resolveStreamMime(url: String, headers: Map<String, String>): String? = withContext(Dispatchers.IO) {
    // "a/b.m3u8?tok=1" gives "a/b.m3u8", so the query cannot hide the extension.
    val path = url.substringBefore('?').lowercase()
    if (path.endsWith(".m3u8")) return@withContext MimeTypes.APPLICATION_M3U8
    if (path.endsWith(".mpd")) return@withContext MimeTypes.APPLICATION_MPD
    try {
        val initReq = okhttp3.Request.Builder()
            .url(url)
            .header("Range", "bytes=0-1")
            .header("Connection", "close")
            .apply {
                // OkHttp's header() replaces earlier values, so a caller header with the same name
                // overrides Range or Connection.
                for ((k, v) in headers) header(k, v)
                // Fallback User-Agent when the caller supplied none.
                if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                    header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                }
            }
            .build()
        // use closes the response without reading the body. The 2-byte range keeps any body that
        // was sent small.
        StreamHttp.client.newCall(initReq).execute().use { resp ->
            // The effective URL is the FINAL post-redirect target.
            val effective = resp.request.url.toString().substringBefore('?').lowercase()
            // A missing Content-Type becomes "", so only the URL checks can match.
            val ct = resp.header("Content-Type")?.lowercase() ?: ""
            when {
                ct.contains("mpegurl") || ct.contains("vnd.apple") ||
                    effective.endsWith(".m3u8") || effective.contains("/index.m3u8") -> MimeTypes.APPLICATION_M3U8
                ct.contains("dash+xml") || effective.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
                else -> null
            }
        }
    } catch (_: Exception) { null }
}
