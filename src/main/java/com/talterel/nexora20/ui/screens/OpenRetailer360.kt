package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.DistributorParty

private class OpenRetailer360(
    private val party: DistributorParty,
    private val onOpenParty360: (String, Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Retailers are also DistributorParty. A null id opens nothing.
        party.id?.let { onOpenParty360("retailer", it) }
    }
}
