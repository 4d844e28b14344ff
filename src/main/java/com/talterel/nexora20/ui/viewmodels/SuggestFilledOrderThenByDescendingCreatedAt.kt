package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary
import kotlin.Pair
import kotlin.comparisons.compareValues

class SuggestFilledOrderThenByDescendingCreatedAt<T>(
    private val thenByDescending: Comparator<Any>
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var v = thenByDescending.compare(a, b)
        // Ties fall back to createdAt, newest first by plain string order, not parsed time. A
        // missing createdAt counts as "" and sorts last.
        if (v == 0) v =
            compareValues(
                ((b as Pair<*, *>).first as FilledOrderSummary)
                    .createdAt
                    ?: "",
                ((a as Pair<*, *>).first as FilledOrderSummary)
                    .createdAt
                    ?: ""
            )
        return v
    }
}
