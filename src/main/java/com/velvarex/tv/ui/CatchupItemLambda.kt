/*
 * Draws one catch-up row per lazy-list index, marks index 0 as selected and gives each row a
 * remembered click callback that passes its entry to onSelect. invoke first works out whether
 * scope and index changed, may skip its whole body, then opens replace groups around the callback
 * and the row.
 */
package com.velvarex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.velvarex.tv.data.EpgEntry

/** itemsIndexed block of CatchupOverlay: one [CatchupRow] per entry, the first one selected. */
internal class CatchupItemLambda(
    private val items: List<EpgEntry>,
    private val onSelect: (EpgEntry) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // When the caller leaves the scope bits unset, the composer decides: 0b0100 means changed
        // and 0b0010 means unchanged; the index uses the same scheme four bits higher.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(i)) 0b00100000 else 0b00010000
        }
        if (dirty and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
        }
        val entry = items[i]
        composer.startReplaceGroup(-2038906657)
        val selected = i == 0
        composer.startReplaceGroup(-1589790782)
        // The non-short-circuit or keeps both changed calls running, so each one compares and
        // stores its value every time.
        val invalid = composer.changed(onSelect) or composer.changed(entry)
        var remembered = composer.rememberedValue()
        // Empty on first composition; otherwise the stored lambda is reused.
        if (invalid || remembered === Composer.Empty) {
            remembered = { onSelect(entry) }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        CatchupRow(entry, selected, onClick, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
