/*
 * Lays out the Movies screen and the paged catalog browser that drives it. CatalogBrowser loads
 * categories, builds a PagerState for the chosen unlocked category and sort, and fetches the next
 * page whenever the last loaded title is composed. A caller-supplied mapper turns each title into
 * a CatalogCard, which PosterCard draws as a classic row or a poster tile. ListOrGrid picks
 * between a lazy column and an adaptive lazy grid. MoviesScreen feeds movie data through this path
 * and keeps the picked movie in state to show a dialog for playing it or toggling its favourite.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.velvarex.tv.data.Category
import com.velvarex.tv.data.Movie
import com.velvarex.tv.data.PageResult
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.LocalClassicUi
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Glass
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.theme.White70
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.GlassPanel
import com.velvarex.tv.ui.widgets.NeonButton
import com.velvarex.tv.ui.widgets.NeonChip

/**
 * Movies: the VOD categories (adult ones locked), the chosen one's movies page by page in the
 * movie sort. A movie opens a panel that plays it or toggles its favourite.
 */
@Composable
fun MoviesScreen(vm: AppViewModel, onPlay: (PlayRequest) -> Unit) {
    // Non-null while the movie dialog is open.
    var picked by remember { mutableStateOf<Movie?>(null) }
    // The detail line joins only the non-blank fields, so year "2010" with a blank genre gives
    // just "2010".
    CatalogBrowser<Movie>(
        vm, vm.movieSort, { vm.chooseMovieSort(it) },
        categories = { vm.api.vodCategories() },
        page = { cat, n, sort -> vm.api.moviePage(cat, n, sort) },
        card = { CatalogCard(it.name, it.poster, listOf(it.year, it.genre).filter(String::isNotBlank).joinToString(" · "),
            it.rating, vm.isMovieFavorite(it.streamId)) },
        onPick = { picked = it },
    )
    // With nothing picked, no dialog is composed.
    val m = picked ?: return
    Dialog(onDismissRequest = { picked = null }) {
        GlassPanel(Modifier.widthIn(max = 560.dp), fill = Glass) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(m.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The plot is capped at five lines so the buttons stay on the panel.
                if (m.plot.isNotBlank()) Text(m.plot, color = White70, fontSize = 14.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The dialog closes before playback starts.
                    NeonButton("Play", { picked = null; onPlay(PlayRequest.MovieItem(m)) })
                    // Toggling leaves the dialog open, and the label flips on the next
                    // recomposition.
                    NeonButton(if (vm.isMovieFavorite(m.streamId)) "Remove from favourites" else "Add to favourites",
                        { vm.toggleMovieFavorite(m) })
                }
            }
        }
    }
}

/** What a catalog card shows of one title. */
internal class CatalogCard(val title: String, val poster: String?, val detail: String, val rating: String, val favourite: Boolean)

/**
 * A paged VOD catalog: [categories] in a rail (adult ones locked), the chosen category's titles
 * fetched through [PagerState] in [sort] (the chip cycles it through [onSort]), shown as the
 * classic vertical flow or a poster grid per [LocalClassicUi]; the next page loads as the last
 * title is shown.
 */
@Composable
internal fun <T : Any> CatalogBrowser(
    vm: AppViewModel,
    sort: SortMode,
    onSort: (SortMode) -> Unit,
    categories: suspend () -> List<Category>,
    page: suspend (categoryId: String, page: Int, sort: SortMode) -> PageResult<T>,
    card: (T) -> CatalogCard,
    onPick: (T) -> Unit,
) {
    /**
     * Null while loading; a failure becomes an empty list.
     */
    val cats by produceState<List<Category>?>(null) { value = runCatching { categories() }.getOrDefault(emptyList()) }
    var category by remember { mutableStateOf<Category?>(null) }
    /**
     * Chooses a category automatically only when none is picked yet, taking the first one that
     * needs no PIN.
     */
    LaunchedEffect(cats) { if (category == null) category = cats?.firstOrNull { !vm.isLocked(it) } }
    val locked = category?.let(vm::isLocked) == true
    /**
     * A new pager replaces the old one whenever the category, sort or lock changes. While locked
     * or with no category, it is null.
     */
    val pager = remember(category, sort, locked) { category?.takeIf { !locked }?.let { c -> PagerState { n -> page(c.id, n, sort) } } }
    /**
     * Each new pager asks for its first page once.
     */
    LaunchedEffect(pager) { pager?.loadNext() }
    val classic = LocalClassicUi.current
    Row(Modifier.fillMaxSize().padding(20.dp)) {
        CategoryRail(vm, cats, category) { category = it }
        Spacer(Modifier.width(20.dp))
        Column(Modifier.weight(1f).fillMaxHeight()) {
            val items = pager?.items.orEmpty()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the pager's total when it has one, and falls back to the count of loaded
                // titles.
                Column(Modifier.weight(1f)) { ScreenTitle(category?.name ?: "", "${pager?.total ?: items.size} titles") }
                // Steps through SortMode.forVod in order, wrapping after the last mode.
                NeonChip("Sort: ${sort.label}", false, { onSort(nextSort(SortMode.forVod, sort)) })
            }
            if (locked) {
                PinPrompt(vm, category!!)
                return@Column
            }
            // Checked in order: a pager error hides every other message, and an empty list reads
            // "Loading…" until the pager says it is exhausted.
            val status = when {
                pager?.error != null -> pager.error
                cats == null -> "Loading…"
                category == null -> if (cats.isNullOrEmpty()) "No categories." else "Choose a category."
                items.isEmpty() && pager?.exhausted != true -> "Loading…"
                items.isEmpty() -> "Nothing in this category."
                else -> null
            }
            // Errors are shown in the danger colour, other messages dimmed.
            status?.let { Text(it, color = if (pager?.error != null) Danger else White54, fontSize = 15.sp) }
            // Stops here while nothing is loaded; the status line above explains why.
            if (pager == null || items.isEmpty()) return@Column
            // Items are keyed by their position.
            val keyOf = ItemKeyLambda({ i, _ -> i }, items)
            // The effect is keyed on the size, so the last cell asks once per page: after a page
            // lands, the new last cell asks again.
            val cell: @Composable (Int) -> Unit = { i ->
                if (i == items.lastIndex) LaunchedEffect(items.size) { pager.loadNext() }
                PosterCard(card(items[i]), classic) { onPick(items[i]) }
            }
            // The arguments are a 10 dp list gap, a 140 dp minimum grid cell and a 12 dp grid gap.
            ListOrGrid(items.size, classic, keyOf, ContentTypeLambda(items), 10.dp, 140.dp, 12.dp, cell)
        }
    }
}

/** A title as a row of the classic flow ([row]) or a poster tile; posters load through Coil. */
@Composable
internal fun PosterCard(c: CatalogCard, row: Boolean, onClick: () -> Unit) {
    val title = (if (c.favourite) "★ " else "") + c.title
    // A blank rating is dropped; for example, detail "2010 · Drama" and rating "7.5" give "2010 ·
    // Drama  ·  ★ 7.5".
    val sub = listOf(c.detail, c.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty())
        .filter(String::isNotBlank).joinToString("  ·  ")
    // A row is full width and 96 dp tall; a tile keeps a 2:3 poster shape at the grid's cell
    // width.
    FocusableCard(onClick, if (row) Modifier.fillMaxWidth().height(96.dp) else Modifier.aspectRatio(2f / 3f), 10.dp) {
        if (row) {
            Row(Modifier.fillMaxSize().background(Glass), verticalAlignment = Alignment.CenterVertically) {
                // Crop fills the 64 dp strip without letterboxing.
                AsyncImage(c.poster, null, Modifier.width(64.dp).fillMaxHeight(), contentScale = ContentScale.Crop)
                Column(Modifier.padding(horizontal = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (sub.isNotEmpty()) Text(sub, color = White54, fontSize = 12.sp, maxLines = 1)
                }
            }
        } else {
            Column(Modifier.fillMaxSize().background(Glass)) {
                // weight(1f) gives the poster all the height the title does not need.
                AsyncImage(c.poster, null, Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Crop)
                Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
            }
        }
    }
}

/**
 * [count] cells as a vertical list [listGap] apart ([asList]) or as an adaptive grid of cells at
 * least [cellMin] wide, [gridGap] apart.
 */
@Composable
internal fun ListOrGrid(
    count: Int, asList: Boolean, key: (Int) -> Any, contentType: (Int) -> Any?,
    listGap: Dp, cellMin: Dp, gridGap: Dp, cell: @Composable (Int) -> Unit,
) {
    // asList chooses a single column; otherwise an adaptive grid is used.
    if (asList) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(listGap)) {
            items(count, key, contentType) { cell(it) }
        }
    } else {
        // Adaptive fits as many columns of at least cellMin as the width allows. For example, 1000
        // dp with 140 dp cells and 12 dp gaps gives (1000+12)/(140+12) ≈ 6 columns.
        LazyVerticalGrid(GridCells.Adaptive(cellMin), horizontalArrangement = Arrangement.spacedBy(gridGap),
            verticalArrangement = Arrangement.spacedBy(gridGap)) {
            items(count, key, contentType = contentType) { cell(it) }
        }
    }
}
