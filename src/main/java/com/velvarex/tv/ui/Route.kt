package com.velvarex.tv.ui

import com.velvarex.tv.data.Series

/**
 * Sealed, so a when over Route must cover every destination.
 */
sealed interface Route {
    data object Home : Route
    data object Services : Route
    /** [returnTo] is the route to go back to; null by default. */
    data class Play(val req: PlayRequest, val returnTo: Route? = null) : Route
    /** Series detail page. */
    data class SeriesDetail(val series: Series) : Route
}
