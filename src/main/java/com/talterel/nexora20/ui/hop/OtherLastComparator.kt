package com.talterel.nexora20.ui.hop

import kotlin.comparisons.compareValues

/** Sorts "Other" last. */
internal class OtherLastComparator : Comparator<String> {
    /**
     * false sorts before true, so "Other" comes last and all other strings tie, which leaves their
     * order to a tie-breaker.
     */
    override fun compare(a: String, b: String) = compareValues(a == "Other", b == "Other")
}
