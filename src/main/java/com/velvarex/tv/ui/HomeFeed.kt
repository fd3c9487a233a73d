/*
 * Renders the home screen: the favourite channels are sorted by the view model's live sort mode,
 * capped to a rail, and a selected index into that rail drives the hero title, channel number,
 * now/next list and a debounced full-bleed video backdrop. The selection lives in one mutable int
 * state that the hero reads and that is handed, as the state object itself, to the rail items. On
 * entry the colour-key actions that switch the sort mode are published through onColorKeys, and
 * the returned disposable takes over when Home leaves. HomePreview keeps one player for its
 * lifetime, loads a new media item whenever the preview channel changes and releases the player on
 * disposal.
 */
package com.velvarex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.velvarex.tv.data.EpgEntry
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.data.applySortChannels
import com.velvarex.tv.player.CoverVideoSurface
import com.velvarex.tv.player.buildExoPlayer
import com.velvarex.tv.player.resolveStreamMime
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.KeyBlue
import com.velvarex.tv.ui.theme.KeyGreen
import com.velvarex.tv.ui.theme.KeyRed
import com.velvarex.tv.ui.theme.KeyYellow
import com.velvarex.tv.ui.theme.LocalHasColorKeys
import com.velvarex.tv.ui.theme.Bg0
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Glass
import com.velvarex.tv.ui.theme.GlassHi
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.neonGlow
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.NeonButton
import kotlinx.coroutines.delay

/**
 * Maximum number of favourite cards shown; with 55 favourites, only the first 40 after sorting
 * reach the rail, the hero and the Play request.
 */
private const val RAIL_LIMIT = 40

/**
 * Home screen: full-bleed live preview behind a hero panel for the selected favourite
 * channel, the favourites rail and a sort legend. While shown, the colour keys are
 * published through [onColorKeys] to switch the live sort mode.
 */
@Composable
fun HomeFeed(
    vm: AppViewModel,
    onPlay: (PlayRequest) -> Unit,
    onColorKeys: (ColorKeyActions) -> Unit = {},
    onGoLive: () -> Unit,
) {
    // Recomputed only when homeChannels or liveSort change; below it is used only as a remember
    // key for rail, so such a change also rebuilds the rail.
    val sorted = remember(vm.homeChannels, vm.liveSort) {
        vm.homeChannels.applySortChannels(vm.liveSort)
    }
    // Sorted favourites, capped to the rail size.
    val rail = remember(sorted, vm.favorites, vm.favoriteChannels) {
        // The favourite list is sorted with the same liveSort before the cap, so the cap keeps the
        // first 40 in the visible order, not in stored order.
        vm.favoriteChannelList().applySortChannels(vm.liveSort).take(RAIL_LIMIT)
    }
    val empty = rail.isEmpty()
    // The state holder is kept as well as the delegated value, so the rail items get the same
    // state object the hero reads.
    val selectedIdxState = remember { mutableIntStateOf(0) }
    var selectedIdx by selectedIdxState
    // getOrNull gives null when the rail is empty or the index is past its end, for example after
    // the rail shrinks; the hero then falls back to the fixed title and hides the channel details.
    val selChannel = rail.getOrNull(selectedIdx)
    val firstFocus = remember { FocusRequester() }

    // Colour keys switch the sort mode while Home is shown.
    DisposableEffect(Unit) {
        // Runs once when Home enters composition; the four actions and the four labels are listed
        // in the same order: default, channel number, name A-Z, name Z-A.
        onColorKeys(
            ColorKeyActions(
                { vm.chooseLiveSort(SortMode.DEFAULT) },
                { vm.chooseLiveSort(SortMode.CHANNEL_NUM) },
                { vm.chooseLiveSort(SortMode.NAME_ASC) },
                { vm.chooseLiveSort(SortMode.NAME_DESC) },
                listOf("Sort: Default", "Sort: Channel number", "Sort: Name A-Z", "Sort: Name Z-A"),
            )
        )
        // The DisposableEffect block must return this result, and its dispose runs when Home
        // leaves composition.
        ColorActionsDisposable(onColorKeys)
    }

    // Reset rail selection to first card whenever sort changes.
    LaunchedEffect(vm.liveSort) { selectedIdx = 0 }

    // Focus the Play button once there are favourites.
    LaunchedEffect(rail.isNotEmpty()) {
        // Keyed on the Boolean, so this runs on entry and whenever the rail switches between empty
        // and non-empty, not on every rail change; runCatching absorbs the failure if the
        // requester is not yet attached to the Play button.
        if (rail.isNotEmpty()) runCatching { firstFocus.requestFocus() }
    }

    // Full-bleed preview of the selected channel.
    val showVideo = vm.homePreviewEnabled && !vm.previewsSuppressed
    var previewChannel by remember { mutableStateOf<LiveChannel?>(null) }
    // Each change of index, stream id or showVideo cancels the running coroutine and starts a new
    // one, so only a selection held for 700 ms reaches previewChannel; disabling previews or an
    // empty rail clears it at once without waiting.
    LaunchedEffect(selectedIdx, selChannel?.streamId, showVideo) {
        if (!showVideo || rail.isEmpty()) { previewChannel = null; return@LaunchedEffect }
        delay(700)  // debounce — don't fetch stream URL on every rail-focus move
        // The rail is read again after the delay, so the channel used is the one at the index when
        // the wait ends.
        previewChannel = rail.getOrNull(selectedIdx)
    }

    // Left-to-right scrim — dark on the left where text lives.
    val textVignette = Brush.horizontalGradient(
        0f   to Bg0,
        0.35f to Bg0.copy(alpha = 0.90f),
        0.70f to Bg0.copy(alpha = 0.40f),
        1f   to Bg0.copy(alpha = 0f),
    )
    // Vertical vignette: dark under the top bar and at the bottom, clear in the middle.
    val topVignette = Brush.verticalGradient(
        0f   to Bg0,
        0.10f to Bg0,
        0.3f to Bg0.copy(alpha = 0.20f),
        0.6f to Color.Transparent,
        1f   to Bg0.copy(alpha = 0.92f),
    )

    // Children paint in order, so the video sits at the bottom, the two scrims darken it, and the
    // content column draws on top.
    Box(Modifier.fillMaxSize()) {
        // ── 1. Live TV backdrop ───────────────────────────────────────────────
        if (showVideo) HomePreview(vm, previewChannel, Modifier.fillMaxSize())

        // ── 2. Left text-scrim ────────────────────────────────────────────────
        Box(Modifier.fillMaxSize().background(textVignette))

        // ── 2b. Top/bottom vignette ───────────────────────────────────────────
        Box(Modifier.fillMaxSize().background(topVignette))

        // ── 3. Content ──────────────────────────────────────────────────────
        Column(Modifier.fillMaxSize()) {

            // ── Hero info panel (top-left) ─────────────────────────────────
            Column(
                Modifier
                    .padding(start = 28.dp, end = 28.dp, top = 22.dp, bottom = 10.dp),
            ) {
                if (!empty) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).neonGlow(Danger, 7.dp, CircleShape).clip(CircleShape).background(Danger))
                        Spacer(Modifier.size(6.dp))
                        Text("LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.5.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // With favourites, the title is the selected channel's name, or the fixed string
                // if no channel is found at the index; with none, the section name is shown.
                val headerTitle = when {
                    !empty -> selChannel?.name ?: "Flash STB 8K"
                    else   -> "Favorite Channels"
                }
                Text(
                    text       = headerTitle,
                    fontSize   = 24.sp,
                    fontWeight = FontWeight.Black,
                    color      = Color.White,
                    // Clamp long channel names to two lines.
                    maxLines   = 2,
                    overflow   = TextOverflow.Ellipsis,
                    lineHeight = 26.sp,
                    modifier   = Modifier.widthIn(max = 560.dp),
                )
                // Only positive channel numbers get a line, so 0 or negative numbers are hidden;
                // the else branch is reached only when the rail is empty.
                if (!empty && selChannel != null && selChannel.num > 0) {
                    Spacer(Modifier.height(3.dp))
                    Text("Channel ${selChannel.num}", fontSize = 12.sp, color = White54)
                } else if (empty) {
                    Spacer(Modifier.height(8.dp))
                    val hasColorKeys = LocalHasColorKeys.current
                    // The hint depends on whether the remote has colour keys, since only then does
                    // the red-button shortcut exist.
                    val emptyMsg = if (hasColorKeys)
                        "Press the ★ (Red) button on a channel in Live TV to add it here."
                    else
                        "In Live TV, highlight a channel and press ☰ MENU → Favourite this channel."
                    Text(
                        emptyMsg,
                        fontSize = 15.sp, color = White54,
                        modifier = Modifier.widthIn(max = 560.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    NeonButton("Go to Live TV", onGoLive, icon = Icons.Rounded.LiveTv)
                }
                if (!empty) {
                    Spacer(Modifier.height(12.dp))
                    // Play sends the whole rail and the current index rather than a single
                    // channel; firstFocus attaches here, which is the target of the focus request
                    // above.
                    NeonButton(
                        "Play",
                        { onPlay(PlayRequest.Live(rail, selectedIdx)) },
                        Modifier.focusRequester(firstFocus),
                        Icons.Rounded.PlayArrow,
                    )
                    // Now/next for whichever channel is selected in the rail.
                    selChannel?.let { NowNextInfo(vm, it) }
                }
            }

            // ── Spacer: pushes rail to bottom ──────────────────────────────
            Spacer(Modifier.weight(3f))

            // ── Bottom access panel: label + favorite rail + sort hint ─────
            Column {
                Text(
                    "Favorite Channels",
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color      = Color.White,
                    modifier   = Modifier.padding(start = 28.dp, top = 12.dp, bottom = 4.dp),
                    letterSpacing = 0.3.sp,
                )
                if (rail.isNotEmpty()) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Built once per LazyRow content pass and shared by every item, so all
                        // cards use the same rail, onPlay and selection state.
                        val railItem = HomeFeedRailItem(rail, onPlay, selectedIdxState)
                        // The key joins the stream id and the position, so a stream id that
                        // appears twice still gives unique keys, for example "12-0" and "12-3".
                        itemsIndexed(rail, key = { i, c -> "${c.streamId}-$i" }) { i, _ ->
                            with(railItem) { RailItem(i) }
                        }
                    }
                } else {
                    Text(
                        "No favorite channels yet.",
                        fontSize = 14.sp, color = White54,
                        modifier = Modifier.padding(start = 28.dp, top = 14.dp, bottom = 16.dp),
                    )
                }
                // The legend shows the current sort mode under the rail whether or not there are
                // favourites.
                SortLegend(vm.liveSort)
            }
            // The two weighted spacers split the leftover height 3:4 above and below the bottom
            // panel; with 70 dp free, 30 dp go above and 40 dp below.
            Spacer(Modifier.weight(4f))
        }
    }
}

/** Now/next list beneath the Home Play button: up to five programmes from the short
 *  EPG of the selected channel. Renders nothing for channels with no EPG. */
@Composable
private fun NowNextInfo(model: AppViewModel, channel: LiveChannel) {
    // The producer restarts when the stream id changes and starts from an empty list; six entries
    // are requested and at most five are shown, and any exception yields an empty list, which
    // hides the block.
    val epg by produceState(initialValue = emptyList<EpgEntry>(), channel.streamId) {
        value = try { model.api.shortEpg(channel, 6) } catch (_: Exception) { emptyList() }
    }
    if (epg.isEmpty()) return
    // Current time in epoch seconds, passed to isLiveAt for every entry.
    val now = System.currentTimeMillis() / 1000
    // If no entry is live right now, the first row is marked as live instead; for example, when
    // every entry starts later, row 0 gets the NOW badge.
    val hasLive = epg.any { it.isLiveAt(now) }
    Column(Modifier.padding(top = 24.dp).widthIn(max = 620.dp)) {
        epg.take(5).forEachIndexed { i, entry ->
            HomeEpgRow(entry, isLive = entry.isLiveAt(now) || (!hasLive && i == 0))
        }
    }
}

/**
 * One EPG line: a fixed-width time label, a single-line title, and a NOW badge when live; live
 * rows use neon and white, the others the dimmed colour.
 */
@Composable
private fun HomeEpgRow(entry: EpgEntry, isLive: Boolean) {
    Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            entry.timeLabel,
            fontSize   = 12.sp,
            fontWeight = if (isLive) FontWeight.ExtraBold else FontWeight.SemiBold,
            color      = if (isLive) Neon else White54,
            modifier   = Modifier.width(74.dp),
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f, false) lets a long title shrink and ellipsize without stretching short titles
        // across the row.
        Text(
            entry.title,
            fontSize   = 13.sp,
            fontWeight = if (isLive) FontWeight.Bold else FontWeight.Medium,
            color      = if (isLive) Color.White else White54,
            maxLines   = 1,
            overflow   = TextOverflow.Ellipsis,
            modifier   = Modifier.weight(1f, false),
        )
        if (isLive) {
            Spacer(Modifier.width(8.dp))
            Text(
                "NOW",
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Bg0,
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .background(Neon)
                    .padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
    }
}

// ── Bottom sort hint ─────────────────────────────────────────────────────────────

@Composable
private fun SortLegend(mode: SortMode) {
    // Each entry pairs a key colour, a label and the sort mode it stands for; the legend and the
    // fallback label below both read this list.
    val items = listOf(
        Triple(KeyRed, "Default",    SortMode.DEFAULT),
        Triple(KeyGreen, "Channel #",  SortMode.CHANNEL_NUM),
        Triple(KeyYellow, "Name A–Z",   SortMode.NAME_ASC),
        Triple(KeyBlue, "Name Z–A",   SortMode.NAME_DESC),
    )
    Row(
        Modifier.fillMaxWidth()
            .padding(start = 28.dp, end = 28.dp, top = 2.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Sort, contentDescription = null,
            modifier = Modifier.size(15.dp), tint = White54)
        Spacer(Modifier.size(8.dp))
        Text("SORT", color = White54, fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Spacer(Modifier.size(16.dp))
        val hasColorKeys = LocalHasColorKeys.current
        // Without colour keys, only the current mode's label and a MENU hint are shown; a mode not
        // in the list falls back to "Default".
        if (!hasColorKeys) {
            val modeLabel = items.firstOrNull { it.third == mode }?.second ?: "Default"
            Text(
                "$modeLabel   ·   MENU to change",
                color = Color.White,
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        } else {
            // The active mode's dot gets a glow and a border at 0.85 alpha instead of 0.2, and its
            // label turns white and extra bold.
            items.forEach { (tint, label, target) ->
                val on = mode == target
                Row(
                    modifier = Modifier.padding(end = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(11.dp)
                            .then(if (on) Modifier.neonGlow(tint, 7.dp, CircleShape) else Modifier)
                            .clip(CircleShape).background(tint)
                            .border(1.dp,
                                Color.White.copy(if (on) 0.85f else 0.2f),
                                CircleShape)
                    )
                    Spacer(Modifier.size(7.dp))
                    Text(label,
                        color = if (on) Color.White else White54,
                        fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.ExtraBold else FontWeight.SemiBold)
                }
            }
        }
    }
}

/** Full-bleed live preview backdrop for the Home hero. */
@Composable
private fun HomePreview(model: AppViewModel, channel: LiveChannel?, modifier: Modifier) {
    val context = LocalContext.current
    // Memoised so the player isn't rebuilt on every recomposition.
    val headers = remember { model.api.streamHeaders() }
    val player = remember { buildExoPlayer(context, headers) }
    val sid = channel?.streamId
    LaunchedEffect(sid) {
        // A null channel pauses the player but keeps its current item, so the backdrop stops
        // without being rebuilt.
        val ch = channel ?: run { player.pause(); return@LaunchedEffect }
        // Failures in the URL lookup, MIME resolution or player setup are dropped silently; no
        // error is shown on the backdrop.
        try {
            val url = model.api.liveUrl(ch)
            val mime = resolveStreamMime(url, headers)
            // The MIME type is set only when resolveStreamMime returns one; otherwise the item has
            // no explicit type.
            val item = MediaItem.Builder().setUri(url).apply { if (mime != null) setMimeType(mime) }.build()
            player.setMediaItem(item)
            player.prepare()
            player.playWhenReady = true
        } catch (_: Exception) {
        }
    }
    // The player key never changes, so release happens only when HomePreview leaves composition,
    // for example when showVideo turns false.
    DisposableEffect(player) { onDispose { player.release() } }
    CoverVideoSurface(player, modifier)
}

// ── Favorite rail card ──────────────────────────────────────────────────────────

/** Bottom favorites rail card: channel number and name over a glass gradient. */
@Composable
internal fun RailCard(
    channel:   LiveChannel,
    onClick:   () -> Unit,
    onFocused: () -> Unit,
) {
    // A fixed 172 × 58 dp card; onFocused is passed straight through to FocusableCard, which
    // decides when to call it.
    FocusableCard(
        onClick, Modifier.size(172.dp, 58.dp), 10.dp, onFocused,
    ) {
        Row(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(GlassHi.copy(alpha = 0.96f),
                    Glass.copy(alpha = 0.99f)))),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left accent strip — thin neon line, always visible as a subtle tint.
            Box(Modifier.width(3.dp).fillMaxHeight().background(Neon.copy(alpha = 0.65f)))

            // Channel number + name (name clamped to 2 lines).
            Column(Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 6.dp)) {
                // As in the hero, only positive channel numbers get a "CH" label, and the card
                // then shows the name alone.
                if (channel.num > 0) {
                    Text(
                        "CH ${channel.num}",
                        color = Neon.copy(alpha = 0.85f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(1.dp))
                }
                // The card shows displayName, while the hero shows name, so the two can differ for
                // the same channel.
                Text(
                    channel.displayName,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color      = Color.White,
                    maxLines   = 2,
                    overflow   = TextOverflow.Ellipsis,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
