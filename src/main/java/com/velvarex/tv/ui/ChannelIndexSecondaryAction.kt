package com.velvarex.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.state.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Index callback bound to the current channel, scope, states and view model. */
internal class ChannelIndexSecondaryAction(
    private val channel: LiveChannel,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val indexState: MutableIntState,
    private val viewModel: AppViewModel,
) : Function1<Int, Unit> {

    /**
     * Channel, scope, states and view model are fixed when this object is built; only the index
     * varies per call.
     */
    override fun invoke(index: Int) {
        channelIndexSecondaryAction(
            channel,
            scope,
            state,
            indexState,
            viewModel,
            index,
        )
    }
}
