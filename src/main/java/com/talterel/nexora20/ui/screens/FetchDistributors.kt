package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

fun fetchDistributors(viewModel: AuthViewModel) {
    // Requests distributor details first, then refreshed secondary sales.
    viewModel.fetchDistributors(force = true)
    viewModel.fetchDistributorSecondarySales(force = true)
}
