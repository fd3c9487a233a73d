package com.velvarex.tv.ui

import com.velvarex.tv.data.EpgEntry

/** Orders catch-up entries by start time, newest first; a missing start counts as 0. */
internal class CatchupStartDescending : Comparator<EpgEntry> {

    override fun compare(a: EpgEntry, b: EpgEntry): Int {
        // Passing b before a sorts newest first. A null start counts as 0.
        return compareValues(b.startMillis ?: 0L, a.startMillis ?: 0L)
    }
}
