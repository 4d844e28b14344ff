package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.DistributorParty

internal class ResetDistributorPicker(
    private val distributor: DistributorParty,
    private val onQueryChange: (String) -> Unit,
    private val retailerFilterDistId: MutableState<Long?>,
    private val distPickerQuery: MutableState<String>,
    private val distPickerExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null distributor id sets the retailer filter to null.
        retailerFilterDistId.value = distributor.id
        // Clears the caller's query and the picker's own text together so they stay in step, then
        // collapses the picker.
        onQueryChange("")
        distPickerQuery.value = ""
        distPickerExpanded.value = false
    }
}
