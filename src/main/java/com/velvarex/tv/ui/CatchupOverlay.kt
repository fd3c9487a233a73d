/*
 * Shows a modal panel listing a channel's archived programmes, with a loading or empty message
 * until there is something to list. The panel sits on a dimmed full-screen scrim and its own
 * BackHandler dismisses it. Rows are built lazily from the entries list. Each row renders as a
 * focusable card, and only the row marked selected requests focus when it appears.
 */
package com.velvarex.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvarex.tv.data.EpgEntry
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.theme.White70
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.GlassPanel

/**
 * Modal list of a channel's archived programmes ([entries] newest first, null while loading);
 * picking one calls [onSelect], back calls [onDismiss].
 */
@Composable
internal fun CatchupOverlay(entries: List<EpgEntry>?, onSelect: (EpgEntry) -> Unit, onDismiss: () -> Unit) {
    // Composed inside the screen that opens it, this handler takes back ahead of handlers composed
    // earlier, so back closes the overlay first.
    BackHandler(onBack = onDismiss)
    // The 60 % black scrim covers the whole window, and CenterEnd places the panel against the
    // right edge.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.CenterEnd) {
        ModalOverlayContent {
            GlassPanel(Modifier.width(480.dp).fillMaxHeight().padding(24.dp)) {
                Column {
                    Text("CATCH-UP", color = Neon, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    // Null and empty are distinct states: null means loading, and an empty list
                    // means there is nothing to replay.
                    when {
                        entries == null -> Text("Loading…", color = White70)
                        entries.isEmpty() -> Text("No programmes to replay.", color = White70)
                        else -> LazyColumn(Modifier.padding(top = 12.dp)) {
                            // The key joins the index with startRaw, so two programmes with the
                            // same start still get different keys.
                            @Suppress("UNCHECKED_CAST")
                            items(
                                entries.size,
                                key = CatchupItemKeyLambda({ i, e -> "$i|${e.startRaw}" }, entries) as (Int) -> Any,
                                contentType = CatchupContentTypeLambda(entries),
                                itemContent = CatchupItemLambda(entries, onSelect) as @Composable LazyItemScope.(Int) -> Unit,
                            )
                        }
                    }
                }
            }
        }()
    }
}

/** One programme of the catch-up list, in the form [CatchupItemLambda] calls it. */
internal fun CatchupRow(entry: EpgEntry, selected: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    // Runs the row's composable content with the composer and change flags it was handed.
    @Suppress("UNCHECKED_CAST")
    (@Composable { CatchupRowContent(entry, selected, onClick) } as (Composer, Int) -> Unit)(composer, changed)
}

/** Start time, title and length of [entry]; the [selected] row takes the focus. */
@Composable
private fun CatchupRowContent(entry: EpgEntry, selected: Boolean, onClick: () -> Unit) {
    // One requester per row, kept across recompositions of that row.
    val focus = remember { FocusRequester() }
    FocusableCard(onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp).focusRequester(focus)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 84 dp time column lines all titles up at the same x.
            Text(entry.timeLabel, color = Neon, fontSize = 14.sp, modifier = Modifier.width(84.dp))
            // weight(1f) gives the title the rest of the row and cuts it to one line, so the
            // duration stays visible.
            Text(entry.title, color = Color.White, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
            // Zero or negative lengths are left out rather than shown as "0 min".
            if (entry.durationMinutes > 0) Text("${entry.durationMinutes} min", color = White54, fontSize = 12.sp)
        }
    }
    // The effect starts when the row is composed with selected true. runCatching absorbs focus
    // failing while the row is not yet attached.
    if (selected) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
