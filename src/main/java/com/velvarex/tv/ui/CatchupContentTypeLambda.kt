package com.velvarex.tv.ui

import com.velvarex.tv.data.EpgEntry

/** Content type of the catch-up list in CatchupOverlay: always null. */
internal class CatchupContentTypeLambda(
    private val items: List<EpgEntry>,
) : Function1<Int, Any?> {

    override fun invoke(it: Int): Any? {
        // Reads the entry only so an out-of-range index throws.
        items[it]
        return null
    }
}
