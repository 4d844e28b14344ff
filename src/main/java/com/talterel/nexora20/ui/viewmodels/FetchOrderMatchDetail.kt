package com.talterel.nexora20.ui.viewmodels

/** Fetch an order-match run report, retrying while the backend wakes up. */
internal suspend fun OrderDeskViewModel.fetchOrderMatchDetail(
        authToken: String,
        runId: Long,
) = deps.apiWithWakeRetry(false) { deps.repository.getOrderMatchDetail(authToken, runId) }
