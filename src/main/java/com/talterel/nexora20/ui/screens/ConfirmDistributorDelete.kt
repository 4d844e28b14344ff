package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.DistributorParty

internal class ConfirmDistributorDelete(
    private val party: DistributorParty,
    private val pendingDelete: MutableState<Pair<String, DistributorParty>?>
) : () -> Unit {
    override fun invoke() {
        // Tags the party as a distributor for the pending delete. A null id leaves pendingDelete
        // unchanged.
        party.id?.let { pendingDelete.value = "distributor" to party }
    }
}
