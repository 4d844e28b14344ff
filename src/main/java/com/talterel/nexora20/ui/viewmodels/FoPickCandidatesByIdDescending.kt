package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary

/**
 * Wraps previous; id decides only on its ties, e.g. ids 7, null, 3 order as 7, 3, null.
 */
private class FoPickCandidatesByIdDescending(
    private val previous: Comparator<Pair<FilledOrderSummary, String>>
) : Comparator<Pair<FilledOrderSummary, String>> {
    override fun compare(
        a: Pair<FilledOrderSummary, String>,
        b: Pair<FilledOrderSummary, String>
    ): Int {
        val primary = previous.compare(a, b)
        // Ties are broken by highest id first; a missing id counts as 0.
        return if (primary != 0) primary else compareValues(b.first.id ?: 0L, a.first.id ?: 0L)
    }
}
