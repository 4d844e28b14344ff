package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun collectPaymentChanges(viewModel: AuthViewModel) {
    // Refetches payment status on every emission and returns only when collection ends.
    PaymentEvents.changed.collect {
        viewModel.fetchDistributorPaymentStatus(true, false)
    }
}
