package com.talterel.nexora20.ui.hop

import kotlin.comparisons.compareValues

/** Delegates to [base] first; only ties are broken by comparing the lowercased strings. */
internal class LowerCaseTieBreakComparator(
    private val base: Comparator<String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val d = base.compare(a, b)
        // Strings differing only in case, such as "Tea" and "tea", still compare equal.
        return if (d != 0) d else compareValues(a.lowercase(), b.lowercase())
    }
}
