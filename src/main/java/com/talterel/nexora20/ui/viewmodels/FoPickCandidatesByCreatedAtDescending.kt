package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrderSummary

/**
 * Wraps previous; createdAt decides only on its ties, and undated entries end up last.
 */
private class FoPickCandidatesByCreatedAtDescending(
    private val previous: Comparator<Pair<FilledOrderSummary, String>>
) : Comparator<Pair<FilledOrderSummary, String>> {
    override fun compare(
        a: Pair<FilledOrderSummary, String>,
        b: Pair<FilledOrderSummary, String>
    ): Int {
        val primary = previous.compare(a, b)
        // Ties are broken by newest createdAt first; a missing date counts as empty.
        return if (primary != 0) primary else compareValues(b.first.createdAt ?: "", a.first.createdAt ?: "")
    }
}
