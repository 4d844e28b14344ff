package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

private suspend fun refreshDistributorZone(
    viewModel: AuthViewModel,
    distributorZoneSection: MutableState<String?>
) {
    // A null or unlisted section matches no branch, so nothing is refetched.
    when (distributorZoneSection.value) {
        "grievances" -> viewModel.fetchGrievances()
        "secondary_sale" -> viewModel.fetchDistributorSecondarySales()
        "payments" -> viewModel.fetchDistributorPaymentStatus()
    }
}
