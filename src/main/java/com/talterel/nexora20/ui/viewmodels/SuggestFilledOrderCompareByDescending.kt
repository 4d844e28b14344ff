package com.talterel.nexora20.ui.viewmodels

import kotlin.Pair
import kotlin.comparisons.compareValues

class SuggestFilledOrderCompareByDescending<T> : Comparator<Any> {
    /**
     * Items must be Pairs with a Comparable second. Swapping b and a sorts larger values first,
     * with null seconds last.
     */
    override fun compare(a: Any, b: Any): Int {
        return compareValues(
            (b as Pair<*, *>).second as Comparable<*>?,
            (a as Pair<*, *>).second as Comparable<*>?
        )
    }
}
