/*
 * Plays one PlayRequest full screen, either in an in-app ExoPlayer or by handing the stream link
 * to an external player. PlayerScreen resolves the link off the main thread, keyed on the request
 * and a retry counter, then picks a player: a preview player claimed from PreviewHandoff when one
 * was handed over for the same live channel, otherwise a managed player built from the URL.
 * PlayerContent and PlayerControls draw the overlay from the shared PlaybackState and a failure
 * string, while PlayerLifecycle ties the player to the activity's pause, resume and stop. Channel
 * changes and catch-up picks leave through onPlay as new requests.
 */
package com.velvarex.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.velvarex.tv.data.EpgEntry
import com.velvarex.tv.data.IptvBackend
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.player.ExternalPlayer
import com.velvarex.tv.player.KeepAwakeWhilePlaying
import com.velvarex.tv.player.PlaybackState
import com.velvarex.tv.player.PreviewHandoff
import com.velvarex.tv.player.VideoSurface
import com.velvarex.tv.player.rememberAdoptedPlayer
import com.velvarex.tv.player.rememberManagedPlayer
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.theme.White70
import com.velvarex.tv.ui.widgets.NeonButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** [AppViewModel.playerPref] value that hands every stream to the external player. */
const val PLAYER_EXTERNAL = "external"

/** An adopted preview player that shows no frame on the new surface within this time is given up. */
private const val ADOPT_FIRST_FRAME_MS = 4_000L

/** The stream URL of [req], or null when the backend has none (catch-up unavailable). */
private suspend fun streamUrlOf(api: IptvBackend, req: PlayRequest): String? = when (req) {
    is PlayRequest.Live -> api.liveUrl(req.channel)
    is PlayRequest.MovieItem -> api.movieUrl(req.movie)
    is PlayRequest.EpisodeItem -> api.episodeUrl(req.series, req.episode)
    is PlayRequest.Catchup -> api.catchupUrl(req.channel, req.programme)
}

/**
 * Full-screen player for [req]: resolves its stream URL and plays it with the backend's stream
 * headers in the built-in player (adopting the preview's player when [PreviewHandoff] hands one
 * over), or hands it to the external player chosen in Settings. [onPlay] switches to another
 * request (channel up/down, a catch-up programme); [onBack] leaves the player.
 */
@Composable
fun PlayerScreen(vm: AppViewModel, req: PlayRequest, onPlay: (PlayRequest) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = vm.api
    // Computed once per backend, so every recomposition reuses the same header map for both the
    // managed player and the external launch.
    val headers = remember(api) { api.streamHeaders() }
    // Read on each recomposition; when true the screen never builds a player and only shows the
    // status panel further down.
    val external = vm.playerPref == PLAYER_EXTERNAL
    // These three reset when req changes; attempt only ever grows, and bumping it reruns the URL
    // lookup below for the same request.
    var url by remember(req) { mutableStateOf<String?>(null) }
    var failure by remember(req) { mutableStateOf<String?>(null) }
    var attempt by remember(req) { mutableIntStateOf(0) }
    BackHandler(onBack = onBack)
    // Reruns on a new request or a retry. Live requests note their channel's stream id on every
    // run, retries included. Each run clears the previous failure first, so the default text shows
    // while the lookup is in flight.
    LaunchedEffect(req, attempt) {
        (req as? PlayRequest.Live)?.let { vm.notePlayingChannel(it.channel.streamId) }
        failure = null
        val u = try {
            // The backend call runs on the IO dispatcher; any exception becomes the failure text
            // and ends this run before url is set.
            withContext(Dispatchers.IO) { streamUrlOf(api, req) }
        } catch (e: Exception) {
            failure = e.message ?: "Could not get the stream link."
            return@LaunchedEffect
        }
        // Of the four request kinds, only catch-up's lookup is documented to return null, and that
        // case ends the run with its own message.
        if (u == null) { failure = "This programme cannot be replayed."; return@LaunchedEffect }
        url = u
        if (external) {
            // A successful launch leaves this screen at once; a failed one keeps it open with the
            // message and a Retry button.
            if (ExternalPlayer.launch(ctx, u, null, req.title, headers, vm.externalPlayerPkg)) onBack()
            else failure = "No external player could open this stream."
        }
    }

    val live = req as? PlayRequest.Live
    val catchup = req as? PlayRequest.Catchup
    // Only live and catch-up requests have a channel; it gates the catch-up overlay and the replay
    // button.
    val channel: LiveChannel? = live?.channel ?: catchup?.channel
    // Channel up/down runs through the live list, from a catch-up programme too.
    val channels = live?.channels ?: catchup?.liveChannels.orEmpty()
    // Falls back to 0 when the request carries no index, as for movies and episodes, whose channel
    // list is empty.
    val index = live?.index ?: catchup?.liveIndex ?: 0
    // floorMod wraps both ends: with 10 channels, index 0 and step -1 gives 9, and index 9 and
    // step 1 gives 0. An empty list makes this a no-op.
    val onChannelChange: (Int) -> Unit = { step ->
        if (channels.isNotEmpty()) onPlay(PlayRequest.Live(channels, Math.floorMod(index + step, channels.size)))
    }
    // Keyed on req, so a new channel starts from an empty guide; non-live requests and failed
    // fetches stay empty, which leaves the live subtitle blank.
    val epg by produceState(emptyList<EpgEntry>(), req) {
        value = if (live == null) emptyList() else try { api.shortEpg(live.channel, 2) } catch (_: Exception) { emptyList() }
    }
    // For live, up to two guide entries become Now and Next, with the separator only when both
    // exist; movie year and genre drop blank parts, so year 2019 with a blank genre gives just
    // 2019.
    val subtitle = when (req) {
        is PlayRequest.Live -> listOfNotNull(
            epg.getOrNull(0)?.let { "Now: ${it.title}" },
            epg.getOrNull(1)?.let { "Next: ${it.title}" },
        ).joinToString("   ·   ")
        is PlayRequest.MovieItem -> listOf(req.movie.year, req.movie.genre).filter { it.isNotBlank() }.joinToString(" · ")
        is PlayRequest.EpisodeItem -> "Season ${req.episode.season} · Episode ${req.episode.episodeNum}"
        is PlayRequest.Catchup -> "Catch-up · ${req.programme.timeLabel}"
    }

    // This path returns before any player state is created, so no in-app player exists while the
    // external player is used.
    if (external) {
        Column(Modifier.fillMaxSize().background(Color.Black).padding(48.dp), verticalArrangement = Arrangement.Center) {
            Text(req.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(failure ?: "Opening in your external player…", color = if (failure != null) Danger else White70, fontSize = 16.sp)
            // Retry bumps attempt, which reruns both the lookup and the external launch.
            if (failure != null) NeonButton("Retry", onClick = { attempt++ }, modifier = Modifier.padding(top = 16.dp))
        }
        return
    }

    // Written only by the player callbacks below; the overlay, the auto-hide timer and the error
    // logic read it.
    var state by remember(req) { mutableStateOf(PlaybackState()) }
    // A preview player handed over for this channel is claimed during composition, so the
    // preview's dispose leaves it alone, and taken over once that dispose has run.
    val claimed = remember(req) {
        // Only live requests take part, and only while adoption is not disabled; claim runs once
        // per request because it sits inside remember.
        live?.channel?.streamId?.takeIf { !PreviewHandoff.adoptDisabled && PreviewHandoff.claim(it) }
    }
    var adopted by remember(req) { mutableStateOf<ExoPlayer?>(null) }
    // Starts true when nothing was claimed, which sends the player choice straight to the managed
    // branch.
    var adoptFailed by remember(req) { mutableStateOf(claimed == null) }
    var firstFrame by remember(req) { mutableStateOf(false) }
    // Between the claim and its consumption adoptFailed is false and adopted is null, so no player
    // exists yet and the controls stay visible.
    LaunchedEffect(claimed) {
        if (claimed == null) return@LaunchedEffect
        // A claim that yields no player falls back to the managed player once the URL is known.
        adopted = PreviewHandoff.consumeClaimed(claimed) ?: run { adoptFailed = true; return@LaunchedEffect }
        // No frame on the new surface: this device can't move a player between surfaces.
        delay(ADOPT_FIRST_FRAME_MS)
        // Without a first frame after 4 s, setting adoptFailed switches the choice below from the
        // adopted player to a managed one on the next composition.
        if (!firstFrame) { vm.markAdoptUnsupported(); adoptFailed = true }
    }
    val u = url
    val a = adopted
    // Adoption wins while it has not failed; otherwise a managed player is built from the resolved
    // URL, and before the URL arrives there is no player. Both branches write the shared state,
    // and only the adopted one reports a first frame.
    val exo: ExoPlayer? = when {
        !adoptFailed -> a?.let { rememberAdoptedPlayer(it, onFirstFrame = { firstFrame = true }) { s -> state = s } }
        u != null -> rememberManagedPlayer(u, headers, null) { state = it }
        else -> null
    }

    var showControls by remember(req) { mutableStateOf(true) }
    var catchupOpen by remember(req) { mutableStateOf(false) }
    val rootFocus = remember { FocusRequester() }
    // Restarts when either key changes, so hiding waits 5 s from when the controls appeared or
    // playback started, and paused playback keeps them up.
    LaunchedEffect(showControls, state.isPlaying) {
        if (showControls && state.isPlaying) { delay(5_000); showControls = false }
    }
    // Only live channels are not seekable; catch-up, movies and episodes seek with left and right.
    val seekable = live == null
    // Clamped at the start: at 4 s a 10 s rewind lands on 0. Does nothing without a player.
    val onSeek: (Long) -> Unit = { delta -> exo?.let { it.seekTo((it.currentPosition + delta).coerceAtLeast(0L)) } }
    // With a player it prepares and plays again; without one, as after a failed URL lookup, it
    // reruns the lookup.
    val onRetry: () -> Unit = {
        if (exo != null) { exo.prepare(); exo.play() } else attempt++
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || catchupOpen) return@onPreviewKeyEvent false
                // Key-up events and every key while the catch-up overlay is open pass through
                // unhandled, so the overlay keeps its own navigation.
                val code = e.key.nativeKeyCode
                when {
                    // Channel and play/pause keys act whether or not the controls show, and are
                    // always consumed.
                    code == android.view.KeyEvent.KEYCODE_CHANNEL_UP -> { onChannelChange(1); true }
                    code == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> { onChannelChange(-1); true }
                    code == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { exo?.let { if (it.isPlaying) it.pause() else it.play() }; true }
                    // With the controls shown, all other keys go on to focus navigation among the
                    // buttons.
                    showControls -> false
                    // With the controls hidden, the arrows zap or seek and any key brings them back.
                    else -> {
                        when (code) {
                            // Up and down zap only on live; on a seekable stream they just bring
                            // the controls back.
                            android.view.KeyEvent.KEYCODE_DPAD_UP -> if (!seekable) onChannelChange(1)
                            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> if (!seekable) onChannelChange(-1)
                            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> if (seekable) onSeek(-10_000)
                            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> if (seekable) onSeek(10_000)
                        }
                        // The key is consumed even when it did nothing else, so the press that
                        // reveals the controls does not also move focus.
                        showControls = true
                        true
                    }
                }
            }
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        if (exo != null) {
            VideoSurface(exo, Modifier.fillMaxSize())
            KeepAwakeWhilePlaying(exo, "player")
            // Attached only while a player exists; a different exo registers a fresh lifecycle
            // observer.
            PlayerLifecycle(exo, onBack)
        }
        // For the next-channel line, coerceAtLeast(1) keeps floorMod from dividing by zero on an
        // empty list and getOrNull then yields null; with 10 channels at index 9 it names channel
        // 0.
        PlayerContent(
            exo, req, req.title, live != null, channel, subtitle, url.orEmpty(), state, failure, showControls,
            onRetry, onSeek, channels.getOrNull(Math.floorMod(index + 1, channels.size.coerceAtLeast(1))),
            onChannelChange, onCatchup = { catchupOpen = true }, index = index, total = channels.size,
        )
        // Only opens for requests with a channel; a picked entry becomes a catch-up request that
        // carries the live list and index, so channel up/down keeps working from it.
        if (catchupOpen && channel != null) {
            // null means still loading; a failed fetch becomes an empty list.
            val entries by produceState<List<EpgEntry>?>(null, channel) {
                value = try { api.archiveEpg(channel).sortedWith(CatchupStartDescending()) } catch (_: Exception) { emptyList() }
            }
            CatchupOverlay(
                entries,
                onSelect = { onPlay(PlayRequest.Catchup(channel, it, channels, index)) },
                onDismiss = { catchupOpen = false },
            )
        }
    }
    // Asked after the first composition so the root Box receives remote keys; runCatching keeps a
    // failed request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }
}

/**
 * Pauses [exo] while the activity is paused; when it stops, releases the player and the screen
 * hold at once (the composition is held while stopped, so its own dispose would come too late)
 * and leaves.
 */
@Composable
private fun PlayerLifecycle(exo: ExoPlayer, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The observer is registered once per owner and player, so onBack is read through updated
    // state to reach the newest callback without re-registering.
    val leave by rememberUpdatedState(onBack)
    DisposableEffect(owner, exo) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> exo.pause()
                Lifecycle.Event.ON_RESUME -> exo.play()
                // The player and the screen hold are disposed before leave() navigates away.
                Lifecycle.Event.ON_STOP -> { PlayerDisposable(exo).dispose(); ScreenAwakeDisposable(ctx).dispose(); leave() }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // The returned object is the effect's dispose handle, run when owner or exo changes or
        // this composable leaves composition.
        LifecycleObserverDisposable(owner, observer)
    }
}

/** What shows over the video: the title panel with its controls, buffering and the error. */
@Composable
private fun PlayerContent(
    player: ExoPlayer?,
    request: PlayRequest,
    title: String,
    isLive: Boolean,
    channel: LiveChannel?,
    subtitle: String,
    streamUrl: String,
    state: PlaybackState,
    failure: String?,
    showControls: Boolean,
    onRetry: () -> Unit,
    onSeek: (Long) -> Unit,
    nextChannel: LiveChannel?,
    onChannelChange: (Int) -> Unit,
    onCatchup: () -> Unit,
    index: Int,
    total: Int,
) {
    // A stale error stays in the state after a retry until the player reports one again, so
    // it only shows while nothing buffers or plays.
    val error = failure ?: state.errorCode?.takeIf { !state.isBuffering && !state.isPlaying }
    Box(Modifier.fillMaxSize()) {
        // The error panel replaces the buffering text; both sit centred over the video.
        if (error != null) {
            Column(
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f)).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Playback failed", color = Danger, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // An HTTP status, when the state has one, is shown instead of the error text, for
                // example HTTP 404.
                Text(state.httpStatus?.let { "HTTP $it" } ?: error, color = Color.White, fontSize = 16.sp)
                if (streamUrl.isNotEmpty()) Text(streamUrl, color = White54, fontSize = 11.sp, maxLines = 2)
                NeonButton("Retry", onClick = onRetry, modifier = Modifier.padding(top = 16.dp))
            }
        } else if (state.isBuffering) {
            Text("Buffering…", color = White70, fontSize = 18.sp, modifier = Modifier.align(Alignment.Center))
        }
        // Controls are forced on while there is an error or no player, so Retry and the title stay
        // reachable.
        if (showControls || error != null || player == null) {
            // The badge is 1-based, so index 4 of 20 reads 5 / 20; the next-channel line needs at
            // least two channels, replay needs a channel with an archive, and previous/next zap on
            // live but seek 10 s otherwise.
            PlayerControls(
                Modifier.align(Alignment.BottomStart),
                title, subtitle,
                badge = if (isLive && total > 0) "${index + 1} / $total" else null,
                isLive = isLive,
                isPlaying = state.isPlaying,
                nextTitle = nextChannel?.takeIf { isLive && total > 1 }?.displayName,
                canReplay = channel?.tvArchive == true && request !is PlayRequest.MovieItem,
                onPlayPause = { player?.let { if (it.isPlaying) it.pause() else it.play() } },
                onPrevious = if (isLive) ({ onChannelChange(-1) }) else ({ onSeek(-10_000) }),
                onNext = if (isLive) ({ onChannelChange(1) }) else ({ onSeek(10_000) }),
                onCatchup = onCatchup,
            )
        }
    }
}

/** Bottom panel: title, subtitle, the channel index badge and the transport buttons. */
@Composable
private fun PlayerControls(
    modifier: Modifier,
    title: String,
    subtitle: String,
    badge: String?,
    isLive: Boolean,
    isPlaying: Boolean,
    nextTitle: String?,
    canReplay: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCatchup: () -> Unit,
) {
    // The gradient runs from transparent to 85% black so the text at the bottom stays readable
    // over the video.
    Column(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 48.dp, vertical = 32.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (badge != null) Text(badge, color = Neon, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 14.dp))
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
        if (subtitle.isNotBlank()) Text(subtitle, color = White70, fontSize = 16.sp, maxLines = 1)
        if (nextTitle != null) Text("Channel up: $nextTitle", color = White54, fontSize = 13.sp)
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The outer buttons are channel down/up on live and 10 s seeks otherwise, matching the
            // onPrevious and onNext they trigger.
            NeonButton(if (isLive) "Channel down" else "−10 s", onClick = onPrevious, fontSize = 14)
            NeonButton(if (isPlaying) "Pause" else "Play", onClick = onPlayPause, fontSize = 14)
            NeonButton(if (isLive) "Channel up" else "+10 s", onClick = onNext, fontSize = 14)
            // Catch-up is offered only when the caller allows replay.
            if (canReplay) NeonButton("Catch-up", onClick = onCatchup, fontSize = 14)
        }
    }
}
