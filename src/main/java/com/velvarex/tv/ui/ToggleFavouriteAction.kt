package com.velvarex.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.state.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Index callback bound to the current channel, scope, states and view model. */
internal class ToggleFavouriteAction(
    private val channel: LiveChannel,
    private val scope: CoroutineScope,
    private val note: MutableState<*>,
    private val selected: MutableIntState,
    private val vm: AppViewModel,
) : Function1<Int, Unit> {

    /**
     * Channel, scope, states and view model are fixed when this object is built; only the index
     * varies per call.
     */
    override fun invoke(index: Int) {
        toggleChannelFavourite(
            channel,
            scope,
            note,
            selected,
            vm,
            index,
        )
    }
}

/**
 * Red key, or the channel menu where there are no colour keys: toggles [channel]'s favourite,
 * keeps the selection on [index] and says what changed in [note] for two seconds.
 */
internal fun toggleChannelFavourite(
    channel: LiveChannel,
    scope: CoroutineScope,
    note: MutableState<*>,
    selected: MutableIntState,
    vm: AppViewModel,
    index: Int,
) {
    vm.toggleFavorite(channel)
    selected.intValue = index
    val text = if (vm.isFavorite(channel.streamId)) "★ ${channel.displayName} added to favourites"
        else "${channel.displayName} removed from favourites"
    note.put(text)
    scope.launch {
        delay(2000)
        if (note.value == text) note.put(null)
    }
}

/** Writes a state that is only known here by its star projection. */
@Suppress("UNCHECKED_CAST")
internal fun MutableState<*>.put(value: Any?) {
    (this as MutableState<Any?>).value = value
}
