/*
 * Searches three sources for one typed term and lists every hit in a single column: channels
 * matched by name from the view model's loaded channels, and movies and series streamed from the
 * backend. The typed term is debounced into query; channel matches are recomputed at once, while
 * progressive runs each backend flow per query and exposes its items, done flag and error. The
 * status line is derived from the query and both progressive states, and each row carries its own
 * pick action.
 */
package com.velvarex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.velvarex.tv.data.SearchMatch
import com.velvarex.tv.data.Series
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Glass
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.GlassField
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

/**
 * Search: one term finds channels (by name, among the loaded channels), movies
 * ([com.velvarex.tv.data.IptvBackend.searchMoviesFlow]) and series (`searchSeriesFlow`), listed as
 * [SearchRow]s; a channel or movie plays, a series opens.
 */
@Composable
fun SearchScreen(vm: AppViewModel, onPlay: (PlayRequest) -> Unit, onOpenSeries: (Series) -> Unit) {
    // term survives recreation through rememberSaveable; query does not and starts blank.
    var term by rememberSaveable { mutableStateOf("") }
    // Each keystroke changes term and restarts the effect that follows, cancelling its pending
    // delay, so query only updates, trimmed, 400 ms after the last keystroke.
    var query by remember { mutableStateOf("") }
    // The search starts once typing has paused.
    LaunchedEffect(term) { delay(400); query = term.trim() }
    // Recomputed only when the query or the loaded channels change.
    val channels = remember(query, vm.homeChannels) { SearchMatch.filterAndRank(vm.homeChannels, query) { it.name } }
    val movies by progressive(query) { vm.api.searchMoviesFlow(it) }
    val series by progressive(query) { vm.api.searchSeriesFlow(it) }
    // Keys combine a type letter, the item id and its position, so the same id appearing twice
    // does not clash. A channel row plays within the matched channels, so channel up/down in the
    // player steps through the matches.
    val rows = channels.mapIndexed { i, c ->
        SearchRow("c${c.streamId}-$i", c.displayName, "Live channel", c.icon, c.rating, true, c) {
            onPlay(PlayRequest.Live(channels, i))
        }
    } + movies.items.mapIndexed { i, m ->
        SearchRow("m${m.streamId}-$i", m.name, listOf("Movie", m.year).filter(String::isNotBlank).joinToString(" · "),
            m.poster, m.rating, false) { onPlay(PlayRequest.MovieItem(m)) }
    } + series.items.mapIndexed { i, s ->
        SearchRow("s${s.seriesId}-$i", s.name, "Series", s.poster, s.rating, false) { onOpenSeries(s) }
    }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        GlassField("Search", term, { term = it }, "Channels, movies, series")
        // Only one error shows, the movie search's before the series search's.
        val error = movies.error ?: series.error
        // A blank query wins over everything; after that the status waits until both backend
        // searches finish, even when channels already matched.
        val status = when {
            query.isEmpty() -> "Type a title or channel name."
            !movies.done || !series.done -> "Searching…"
            rows.isEmpty() -> "Nothing found for “$query”."
            else -> null
        }
        status?.let { Text(it, color = White54, fontSize = 15.sp, modifier = Modifier.padding(vertical = 12.dp)) }
        error?.let { Text(it, color = Danger, fontSize = 13.sp) }
        LazyColumn(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(rows.size, ItemKeyLambda({ _, r -> (r as SearchRow).key }, rows), ContentTypeLambda(rows)) { i ->
                val r = rows[i]
                FocusableCard(r.onPick, Modifier.fillMaxWidth().height(64.dp), 10.dp) {
                    Row(Modifier.fillMaxSize().background(Glass), verticalAlignment = Alignment.CenterVertically) {
                        // Channel logos are wider and fit whole; movie and series posters are
                        // narrower and cropped.
                        AsyncImage(r.poster, null, Modifier.width(if (r.channel) 64.dp else 44.dp).fillMaxHeight(),
                            contentScale = if (r.channel) ContentScale.Fit else ContentScale.Crop)
                        Column(Modifier.padding(horizontal = 14.dp)) {
                            Text(r.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            // A 2019 movie rated 7.5 reads Movie · 2019  ·  ★ 7.5; an empty rating
                            // leaves just the subtitle.
                            val sub = if (r.rating.isNotBlank()) "${r.subtitle}  ·  ★ ${r.rating}" else r.subtitle
                            Text(sub, color = White54, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Collects [search]'s lists for [query] as they come; a blank query finds nothing. */
@Composable
private fun <T> progressive(query: String, search: (String) -> Flow<List<T>>): State<Progressive<T>> {
    // A new state per query, so no result of an earlier term shows as this one's.
    val state = remember(query) { mutableStateOf(Progressive<T>(emptyList(), query.isEmpty(), null)) }
    // The initial state counts a blank query as done with nothing, so the status line never waits
    // on it. Keying the effect on state ties it to the query, and a new query cancels the running
    // collect.
    LaunchedEffect(state) {
        if (query.isEmpty()) return@LaunchedEffect
        try {
            // Each emitted list replaces the shown items outright and clears any error.
            search(query).collect { state.value = Progressive(it, false, null) }
            // done is set only once the flow completes.
            state.value = state.value.copy(done = true)
        } catch (e: CancellationException) {
            // Cancellation from a changed query is rethrown so it is not shown as a search error.
            throw e
        } catch (e: Exception) {
            // A failure keeps the items already shown and marks the search done.
            state.value = state.value.copy(done = true, error = e.message ?: "Search failed.")
        }
    }
    return state
}
