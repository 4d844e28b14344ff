package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.DistributorParty

/** A distributor party offered by the picker, pre-flagged. */
data class TaPickerRow(
    val party: DistributorParty,
    val alreadyLinked: Boolean,
    val inactive: Boolean
)
