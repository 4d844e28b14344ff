package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.DistributorParty

private class OpenDistributor360(
    private val party: DistributorParty,
    private val onOpenParty360: (String, Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        // A party with a null id does nothing when clicked.
        party.id?.let { onOpenParty360("distributor", it) }
    }
}
