/*
 * Turns a channel-list focus move into a selection change and, if the preview window is enabled, a
 * delayed preview switch. FocusChannelAction captures the channel, coroutine scope, states and
 * view model once and is called with just the index. focusChannel does the work: it writes the
 * shared selected state at once, then lets a preview update through only if that index is still
 * selected after 700 ms.
 */
package com.velvarex.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvarex.tv.data.LiveChannel
import com.velvarex.tv.state.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Index callback bound to the current channel, scope, states and view model. */
internal class FocusChannelAction(
    private val channel: LiveChannel,
    private val scope: CoroutineScope,
    private val preview: MutableState<*>,
    private val selected: MutableIntState,
    private val vm: AppViewModel,
) : Function1<Int, Unit> {

    /**
     * Channel, scope, states and view model are fixed when this object is built; only the index
     * varies per call.
     */
    override fun invoke(index: Int) {
        // Passes the captured values through unchanged.
        focusChannel(
            channel,
            scope,
            preview,
            selected,
            vm,
            index,
        )
    }
}

/**
 * Focus on the channel at [index]: selects it and, with the preview window on, shows [channel] in
 * [preview] once the selection has stayed on it for 700 ms (no stream fetch on every move).
 */
internal fun focusChannel(
    channel: LiveChannel,
    scope: CoroutineScope,
    preview: MutableState<*>,
    selected: MutableIntState,
    vm: AppViewModel,
    index: Int,
) {
    // Set before the preview check, so the selection follows focus even with the preview off.
    selected.intValue = index
    if (!vm.previewInWindow) return
    // Each move launches its own delayed job. For example, moving 3→4→5 inside 700 ms wakes the
    // jobs for 3 and 4 while 5 is selected, so only 5 reaches the preview.
    scope.launch {
        delay(700)
        if (selected.intValue == index) preview.put(channel)
    }
}
