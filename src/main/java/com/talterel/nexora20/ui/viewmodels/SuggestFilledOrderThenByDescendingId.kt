package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary
import kotlin.Pair
import kotlin.comparisons.compareValues

class SuggestFilledOrderThenByDescendingId<T>(
    private val thenByDescending: Comparator<Any>
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var v = thenByDescending.compare(a, b)
        // Final tie-break: higher id first. A null id counts as 0 and sorts after positive ids.
        if (v == 0) v = compareValues(
            ((b as Pair<*, *>).first as FilledOrderSummary).id ?: 0L,
            ((a as Pair<*, *>).first as FilledOrderSummary).id ?: 0L
        )
        return v
    }
}
