package com.velvarex.tv.ui

import com.velvarex.tv.data.EpgEntry

/** Item key of the catch-up list in CatchupOverlay: applies the key lambda to the index and its entry. */
internal class CatchupItemKeyLambda(
    private val key: (Int, EpgEntry) -> Any,
    private val items: List<EpgEntry>,
) : Function1<Int, Any?> {

    override fun invoke(i: Int): Any? {
        // An index outside items throws. Keys must be unique across the lazy list.
        return key(i, items[i])
    }
}
