package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.DistributorParty

/**
 * One picker entry: either a section header title or a selectable distributor.
 */
sealed class RetailerDistPickerItem {
    data class Header(val title: String) : RetailerDistPickerItem()
    data class Dist(val party: DistributorParty) : RetailerDistPickerItem()
}
