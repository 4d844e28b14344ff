package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorParty
import java.util.Comparator
import java.util.Locale

// Active parties sort before inactive ones.
internal val upsertDistributorLocalActiveComparator =
    Comparator<DistributorParty> { a, b -> compareValues(!a.isActiveParty, !b.isActiveParty) }

/**
 * Ties from previous are broken by display name, lowercased with Locale.US so the order does not
 * shift with device locale.
 */
internal fun thenByDisplayName(previous: Comparator<DistributorParty>): Comparator<DistributorParty> =
    Comparator { a, b ->
        val p = previous.compare(a, b)
        if (p != 0) {
            p
        } else {
            // For example, "beta" sorts before "Charlie".
            compareValues(a.displayName().lowercase(Locale.US), b.displayName().lowercase(Locale.US))
        }
    }
