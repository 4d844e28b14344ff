package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

fun fetchGrievances(viewModel: AuthViewModel) {
    // Never forces a refresh; this always passes force = false.
    viewModel.fetchGrievances(force = false)
}
