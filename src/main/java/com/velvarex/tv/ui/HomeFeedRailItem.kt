/*
 * Renders one live channel card in a lazy rail and builds its two remembered callbacks. Playing
 * starts live playback of this rail's own channel list at the card's index. Selecting writes that
 * index into the selectedIdx state shared with the caller. The play action is rebuilt when onPlay,
 * items or index change, and the select action only when index changes.
 */
package com.velvarex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import com.velvarex.tv.data.LiveChannel

internal class HomeFeedRailItem(private val items: List<LiveChannel>, private val onPlay: (PlayRequest) -> Unit, private val selectedIdx: MutableIntState) {
    @Composable
    fun LazyItemScope.RailItem(index: Int) {
        val channel = items[index]
            // The play request indexes the rail's own items, the list this index belongs to.
            val onPlayAction = remember(onPlay, items, index) {
                LivePlayAction(onPlay, items, index)
            }
            val onSelect = remember(index) { SelectIndexAction(index, selectedIdx) }
        RailCard(channel, onPlayAction, onSelect)
    }
}
