package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.DistributorParty
import java.util.Locale
import kotlin.comparisons.compareValues

/** Tie-breaks [thenBy] by display name, so equal matches stay alphabetical. */
class ThenByDisplayNameComparator(
    private val thenBy: Comparator<DistributorParty>,
) : Comparator<DistributorParty> {
    override fun compare(a: DistributorParty, b: DistributorParty): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Locale.US lower-casing keeps the order case-insensitive on any device; names differing
        // only in case compare equal.
        return compareValues(a.displayName().lowercase(Locale.US), b.displayName().lowercase(Locale.US))
    }
}
