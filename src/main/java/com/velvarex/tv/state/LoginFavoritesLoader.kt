/*
 * Reads one profile's three kinds of stored favorites in a single call.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.Movie
import com.velvarex.tv.data.Series
import com.velvarex.tv.data.ServiceProfile

internal class LoginFavoritesLoader(
    private val model: AppViewModel,
    private val profile: ServiceProfile,
) {
    /**
     * The login runs this on Dispatchers.IO and destructures the triple in this order: channel
     * IDs, movies, then series.
     */
    fun load(): Triple<Set<Int>, List<Movie>, List<Series>> {
        return Triple(
            model.storage.loadFavorites(profile.id),
            model.storage.loadMovieFavorites(profile.id),
            model.storage.loadSeriesFavorites(profile.id),
        )
    }
}
