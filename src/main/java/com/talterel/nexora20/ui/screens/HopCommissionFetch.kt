package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Loads the commission invoices. */
internal fun fetchCommissionInvoices(viewModel: AuthViewModel) {
    // Not suspending, so plain UI code can call it, unlike the save helpers.
    viewModel.fetchHopCommissionInvoices()
}
