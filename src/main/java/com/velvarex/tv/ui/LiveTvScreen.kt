/*
 * Lays out the Live TV screen: a category rail, the chosen category's channels, and an optional
 * preview pane. Categories and channels are loaded with produceState; a failed load becomes an
 * empty list, and null means still loading. Sorting happens locally over the loaded list. The
 * selection, note and preview states are shared with the favourite and focus actions, which update
 * them from key or focus events. Colour-key actions are published once on entry and read the
 * current list through rememberUpdatedState. The MENU key on a card opens a dialog to favourite or
 * play that channel.
 */
package com.velvarex.tv.ui

import android.view.KeyEvent.KEYCODE_MENU
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.velvarex.tv.data.Category
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.data.applySortChannels
import com.velvarex.tv.player.InlinePreview
import com.velvarex.tv.player.PreviewHandoff
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Glass
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.GlassField
import com.velvarex.tv.ui.widgets.GlassPanel
import com.velvarex.tv.ui.widgets.NeonButton
import com.velvarex.tv.ui.widgets.NeonChip

/**
 * Live TV: the live categories (adult ones locked until the parental PIN is given), the chosen
 * category's channels in the live sort as a list or a grid ([AppViewModel.channelsAsList]) and,
 * with [AppViewModel.previewInWindow], a preview of the selected channel whose player the player
 * screen adopts. OK plays a channel; the red key, or MENU where the remote has no colour keys,
 * toggles its favourite; the green key moves to the next live sort.
 */
@Composable
fun LiveTvScreen(vm: AppViewModel, onPlay: (PlayRequest) -> Unit, onColorKeys: (ColorKeyActions) -> Unit) {
    // Null while the fetch runs; a failure becomes an empty list, so the screen shows "No live
    // categories." instead of loading forever.
    val categories by produceState<List<Category>?>(null) {
        value = runCatching { vm.api.liveCategories() }.getOrDefault(emptyList())
    }
    var category by remember { mutableStateOf<Category?>(null) }
    // The first category that needs no PIN opens by itself.
    LaunchedEffect(categories) { if (category == null) category = categories?.firstOrNull { !vm.isLocked(it) } }
    // A missing category counts as unlocked.
    val locked = category?.let(vm::isLocked) == true
    // Keyed on locked as well, so a correct PIN restarts the load for the same category.
    val loaded by produceState<List<LiveChannel>?>(null, category, locked) {
        // Cleared first so the previous category's channels are not shown under the new heading.
        value = null
        val c = category?.takeIf { !locked } ?: return@produceState
        value = runCatching { vm.api.liveChannels(c.id) }.getOrDefault(emptyList())
    }
    // Re-sorting only reorders the loaded list; a sort change causes no new fetch.
    val channels = remember(loaded, vm.liveSort) { loaded.orEmpty().applySortChannels(vm.liveSort) }
    val scope = rememberCoroutineScope()
    // Kept as a state object, not a delegated var, so the actions can read and write it after this
    // composable returns.
    val selected = remember { mutableIntStateOf(0) }
    val note = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<LiveChannel?>(null) }
    var menuFor by remember { mutableStateOf<Int?>(null) }
    // A new list or new sort resets the selection to the first item and points the preview at it.
    LaunchedEffect(channels) {
        selected.intValue = 0
        preview.value = if (vm.previewInWindow) channels.firstOrNull() else null
    }

    // The colour-key lambdas are created once, so they read the list through this holder and
    // always see the latest sort.
    val current by rememberUpdatedState(channels)
    // Keyed on Unit, so the actions are published once when the screen enters and not on every
    // recomposition.
    DisposableEffect(Unit) {
        // The lambdas read the shown list and selection when a key is pressed.
        onColorKeys(
            ColorKeyActions(
                red = {
                    val i = selected.intValue
                    current.getOrNull(i)?.let { ToggleFavouriteAction(it, scope, note, selected, vm).invoke(i) }
                },
                green = { vm.chooseLiveSort(nextSort(SortMode.forChannels, vm.liveSort)) },
                labels = listOf("Favourite", "Sort"),
            )
        )
        // The returned disposable runs when the screen leaves composition.
        ColorActionsDisposable(onColorKeys)
    }

    // The player screen claims the preview's player when it opens the channel the preview shows.
    val play = { i: Int -> LivePlayAction(onPlay, channels, i).invoke() }

    Row(Modifier.fillMaxSize().padding(20.dp)) {
        // Picking a category changes the produceState keys, which reloads the channels.
        CategoryRail(vm, categories, category) { category = it }
        Spacer(Modifier.width(20.dp))
        Column(Modifier.weight(1f).fillMaxHeight()) {
            ScreenTitle(category?.name ?: "Live TV", "Sort: ${vm.liveSort.label}")
            if (locked) {
                // locked is only true when category is non-null. The PIN prompt replaces the whole
                // channel area.
                PinPrompt(vm, category!!)
                return@Column
            }
            note.value?.let { Text(it, color = Neon, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
            // The checks run in order. While a category is set but its channels are still null,
            // the result is "Loading…"; once it loads empty, it is the "No channels" message.
            val empty = when {
                categories == null || (category != null && loaded == null) -> "Loading…"
                category == null -> if (categories.isNullOrEmpty()) "No live categories." else "Choose a category."
                channels.isEmpty() -> "No channels in this category."
                else -> null
            }
            if (empty != null) {
                Text(empty, color = White54, fontSize = 15.sp)
                return@Column
            }
            // Adding the index keeps keys unique when two entries share a streamId.
            val keyOf = ItemKeyLambda({ i, c -> "${(c as LiveChannel).streamId}-$i" }, channels)
            // Grid mode draws tiles; list mode draws rows. Focus goes through the debounced
            // preview path and not straight to the preview.
            val cell: @Composable (Int) -> Unit = { i ->
                ChannelCard(
                    channels[i], vm.isFavorite(channels[i].streamId), !vm.channelsAsList,
                    onClick = { play(i) },
                    onFocus = { FocusChannelAction(channels[i], scope, preview, selected, vm).invoke(i) },
                    onMenu = { menuFor = i },
                )
            }
            // The arguments are an 8 dp list gap, a 150 dp minimum grid cell and a 10 dp grid gap.
            ListOrGrid(channels.size, vm.channelsAsList, keyOf, ContentTypeLambda(channels), 8.dp, 150.dp, 10.dp, cell)
        }
        val shown = preview.value
        if (vm.previewInWindow && shown != null) {
            Spacer(Modifier.width(20.dp))
            Column(Modifier.width(400.dp)) {
                // One preview per channel: InlinePreview resolves its stream once.
                key(shown.streamId) {
                    // handoffId is null when adoption is disabled, so no player is offered to the
                    // player screen.
                    InlinePreview(
                        vm.api.streamHeaders(),
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                        handoffId = shown.streamId.takeIf { !PreviewHandoff.adoptDisabled },
                    ) { vm.api.liveUrl(shown) }
                }
                Text(shown.displayName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp))
            }
        }
    }

    // getOrNull drops the dialog if the list changed and the index no longer exists.
    menuFor?.let { i ->
        val ch = channels.getOrNull(i) ?: return@let
        Dialog(onDismissRequest = { menuFor = null }) {
            GlassPanel(fill = Glass) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(ch.displayName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The label reads the favourite state now, so it names the action the button
                    // will take.
                    NeonButton(if (vm.isFavorite(ch.streamId)) "Remove from favourites" else "Favourite this channel", {
                        // Closing before the toggle keeps the dialog from showing the switched
                        // label.
                        menuFor = null
                        ToggleFavouriteAction(ch, scope, note, selected, vm).invoke(i)
                    })
                    NeonButton("Play", { menuFor = null; play(i) })
                }
            }
        }
    }
}

/** The next of [modes] after [now], wrapping round. */
internal fun nextSort(modes: List<SortMode>, now: SortMode): SortMode =
    modes[(modes.indexOf(now) + 1) % modes.size]

/** A screen's heading with a dimmer line beside it. */
@Composable
internal fun ScreenTitle(title: String, detail: String) {
    // weight(1f, false) lets the title shrink with an ellipsis without taking spare room, so the
    // detail text stays beside it.
    Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false))
        Spacer(Modifier.width(14.dp))
        Text(detail, color = White54, fontSize = 13.sp)
    }
}

/** One channel as a list row or, with [tile], a logo tile; MENU opens its menu. */
@Composable
private fun ChannelCard(
    channel: LiveChannel,
    favourite: Boolean,
    tile: Boolean,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    onMenu: () -> Unit,
) {
    // A preview handler catches MENU before the card sees it, and consumes only MENU key-down
    // events.
    val menuKey = Modifier.onPreviewKeyEvent {
        val hit = it.type == KeyEventType.KeyDown && it.nativeKeyEvent.keyCode == KEYCODE_MENU
        if (hit) onMenu()
        hit
    }
    val name = (if (favourite) "★ " else "") + channel.displayName
    // The two layouts differ in size: a tile is 130 dp tall, and a row is full width and 52 dp
    // tall.
    FocusableCard(onClick, menuKey.then(if (tile) Modifier.height(130.dp) else Modifier.fillMaxWidth().height(52.dp)),
        10.dp, onFocus) {
        if (tile) {
            Column(Modifier.fillMaxSize().background(Glass).padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(channel.icon, null, Modifier.size(72.dp))
                Text(name, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        } else {
            Row(Modifier.fillMaxSize().background(Glass).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Channels numbered 0 or less show no number, and the name moves left into that
                // space.
                if (channel.num > 0) Text("${channel.num}", color = Neon, fontSize = 13.sp, modifier = Modifier.width(44.dp))
                Text(name, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The categories as chips; a locked one ([AppViewModel.isLocked]) shows a lock. */
@Composable
internal fun CategoryRail(vm: AppViewModel, categories: List<Category>?, selected: Category?, onSelect: (Category) -> Unit) {
    // A null list (still loading) shows an empty rail.
    val list = categories.orEmpty()
    LazyColumn(Modifier.width(240.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys combine the id with the index, so a repeated id cannot clash.
        items(list.size, ItemKeyLambda({ i, c -> "${(c as Category).id}-$i" }, list), ContentTypeLambda(list)) { i ->
            val c = list[i]
            // Selection compares ids, so a re-fetched category object with the same id stays
            // highlighted.
            NeonChip(if (vm.isLocked(c)) "🔒 ${c.name}" else c.name, c.id == selected?.id, { onSelect(c) }, Modifier.fillMaxWidth())
        }
    }
}

/** Shown instead of a locked category's content: it opens once [AppViewModel.unlockAdult] takes the PIN. */
@Composable
internal fun PinPrompt(vm: AppViewModel, category: Category) {
    // Keyed on the category, so switching to another locked category clears the typed PIN and the
    // error.
    var pin by remember(category) { mutableStateOf("") }
    var wrong by remember(category) { mutableStateOf(false) }
    Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Enter the parental PIN to open ${category.name}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Non-digits are dropped as typed, and any edit hides the wrong-PIN message.
        GlassField("Parental PIN", pin, { pin = it.filter(Char::isDigit); wrong = false }, "", password = true)
        if (wrong) Text("Wrong PIN", color = Danger, fontSize = 13.sp)
        // The error shows only after an attempt that unlockAdult rejects.
        NeonButton("Unlock", { wrong = !vm.unlockAdult(pin) })
    }
}
