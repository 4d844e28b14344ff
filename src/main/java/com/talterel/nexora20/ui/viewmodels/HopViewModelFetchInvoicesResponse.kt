package com.talterel.nexora20.ui.viewmodels

/**
 * Single attempt only; this call is not wrapped in apiWithWakeRetry.
 */
internal suspend inline fun HopViewModel.fetchInvoicesResponse(token: String) =
    deps.repository.getInvoices(token)
