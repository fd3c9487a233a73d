/*
 * Click callback that stores its fixed index in the shared selectedIdx state.
 */
package com.velvarex.tv.ui

import androidx.compose.runtime.MutableIntState

internal class SelectIndexAction(private val index: Int, private val selectedIdx: MutableIntState) : () -> Unit {
    override fun invoke() {
        selectedIdx.intValue = index
    }
}
