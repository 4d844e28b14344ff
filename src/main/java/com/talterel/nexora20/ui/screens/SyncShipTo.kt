package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.Customer

// Keeps SHIP TO linked to the selected buyer; clears the ship-to text when a
// previously linked buyer is replaced by a different one.
suspend fun syncShipTo(shipPartyId: MutableState<Long?>, selectedCustomer: MutableState<Customer?>, shipTo: MutableState<String>) {
    val prev = shipPartyId.value
    // The first link (prev null) keeps any typed text; deselecting the buyer counts as a change
    // and clears it.
    prev?.let { p: Long -> if (p != selectedCustomer.value?.id) shipTo.value = "" }
    shipPartyId.value = selectedCustomer.value?.id
}
