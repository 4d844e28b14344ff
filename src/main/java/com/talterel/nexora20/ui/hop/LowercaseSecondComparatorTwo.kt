package com.talterel.nexora20.ui.hop

import java.util.Comparator

/** Compares pairs by their lowercased `second`. */
class LowercaseSecondComparatorTwo<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Throws ClassCastException unless both arguments are Pairs with a String second.
        val ka = (a as Pair<*, *>).second as String
        val kb = (b as Pair<*, *>).second as String
        return compareValues(ka.lowercase(), kb.lowercase())
    }
}
