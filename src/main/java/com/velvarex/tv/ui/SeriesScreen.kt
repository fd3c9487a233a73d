/*
 * Two series screens: a catalogue browser that pages series by category and sort, and a detail
 * page that loads one series' episodes and lets the user pick a season and play an episode. The
 * detail page keys its episode load on the series id, derives sorted season numbers from the
 * loaded map and shows the first season until a chip is picked. Episodes play through onPlay as
 * episode requests.
 */
package com.velvarex.tv.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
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
import com.velvarex.tv.data.Episode
import com.velvarex.tv.data.Series
import com.velvarex.tv.data.episodeNumOrder
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.Glass
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.theme.White70
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.NeonButton
import com.velvarex.tv.ui.widgets.NeonChip

/** Series: the series categories (adult ones locked), paged in the series sort; a series opens its page. */
@Composable
fun SeriesScreen(vm: AppViewModel, onOpenSeries: (Series) -> Unit) {
    // The sort is read from and written back to the view model; each card has an empty subtitle
    // and shows whether the series is a favourite.
    CatalogBrowser<Series>(
        vm, vm.seriesSort, { vm.chooseSeriesSort(it) },
        categories = { vm.api.seriesCategories() },
        page = { cat, n, sort -> vm.api.seriesPage(cat, n, sort) },
        card = { CatalogCard(it.name, it.poster, "", it.rating, vm.isSeriesFavorite(it.seriesId)) },
        onPick = onOpenSeries,
    )
}

/** One series: its poster, plot and favourite toggle, its seasons and the chosen season's episodes. */
@Composable
fun SeriesDetailScreen(vm: AppViewModel, series: Series, onPlay: (PlayRequest) -> Unit) {
    // null while loading; a failed load becomes an empty map, which shows No episodes. instead of
    // loading forever.
    val seasons by produceState<Map<Int, List<Episode>>?>(null, series.seriesId) {
        value = runCatching { vm.api.seriesEpisodes(series) }.getOrDefault(emptyMap())
    }
    // Seasons sort numerically: keys 3, 1, 2 give 1, 2, 3, and the page starts on season 1.
    val numbers = seasons?.keys?.sorted().orEmpty()
    // Stays null until a season chip is picked.
    var chosen by remember { mutableStateOf<Int?>(null) }
    val season = chosen ?: numbers.firstOrNull()
    // A season missing from the map yields no episodes; episodeNumOrder sets the order within a
    // season.
    val episodes = seasons?.get(season).orEmpty().sortedWith(episodeNumOrder)
    Row(Modifier.fillMaxSize().padding(24.dp)) {
        Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AsyncImage(series.poster, null, Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(Glass),
                contentScale = ContentScale.Crop)
            // The label follows the favourite state read from the view model on each
            // recomposition.
            NeonButton(if (vm.isSeriesFavorite(series.seriesId)) "Remove from favourites" else "Add to favourites",
                { vm.toggleSeriesFavorite(series) })
        }
        Spacer(Modifier.width(24.dp))
        Column(Modifier.weight(1f).fillMaxHeight()) {
            ScreenTitle(series.name, if (series.rating.isNotBlank()) "★ ${series.rating}" else "")
            if (series.plot.isNotBlank()) Text(series.plot, color = White70, fontSize = 14.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 12.dp))
            // Only the loading and empty cases print a line; the chips and episode list below are
            // empty in both.
            when {
                seasons == null -> Text("Loading episodes…", color = White54, fontSize = 15.sp)
                numbers.isEmpty() -> Text("No episodes.", color = White54, fontSize = 15.sp)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(bottom = 12.dp)) {
                // Season numbers are unique map keys, so the number alone keys each chip.
                items(numbers.size, ItemKeyLambda({ _, n -> n }, numbers), ContentTypeLambda(numbers)) { i ->
                    NeonChip("Season ${numbers[i]}", numbers[i] == season, { chosen = numbers[i] })
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The position is appended to each episode id so repeated ids still give distinct
                // keys.
                items(episodes.size, ItemKeyLambda({ i, e -> "${(e as Episode).id}-$i" }, episodes), ContentTypeLambda(episodes)) { i ->
                    val e = episodes[i]
                    // Picking an episode hands both the series and the episode to onPlay.
                    FocusableCard({ onPlay(PlayRequest.EpisodeItem(series, e)) }, Modifier.fillMaxWidth().height(52.dp), 10.dp) {
                        Row(Modifier.fillMaxSize().background(Glass).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("E${e.episodeNum}", color = Neon, fontSize = 13.sp, modifier = Modifier.width(52.dp))
                            Text(e.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
