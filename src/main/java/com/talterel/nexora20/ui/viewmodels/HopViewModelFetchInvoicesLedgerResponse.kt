package com.talterel.nexora20.ui.viewmodels

/**
 * Exceptions from the repository call propagate; nothing is caught here.
 */
internal suspend inline fun HopViewModel.fetchInvoicesLedgerResponse(token: String) =
    deps.repository.getSaleInvoiceLedger(token)
