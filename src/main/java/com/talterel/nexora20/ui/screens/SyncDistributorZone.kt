package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

fun syncDistributorZone(currentView: MutableState<String>, distributorZoneSection: MutableState<String>) {
    // Any other view leaves the zone section unchanged.
    when (currentView.value) {
        "statement_of_account" -> distributorZoneSection.value = "soa"
        "distributor_payments" -> distributorZoneSection.value = "payments"
    }
}
