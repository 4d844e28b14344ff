package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary

private class FoPickCandidatesByDescending<T> : Comparator<Pair<FilledOrderSummary, String>> {
    /**
     * Swapped arguments put the larger String first, e.g. "b" before "a".
     */
    override fun compare(
        a: Pair<FilledOrderSummary, String>,
        b: Pair<FilledOrderSummary, String>
    ): Int = compareValues(b.second, a.second)
}
