package com.talterel.nexora20.ui.viewmodels

/**
 * Returns the raw response; callers check success and body themselves.
 */
internal suspend fun OrderDeskViewModel.fetchOrderMatchDetail(
    token: String,
    runId: Long,
) = deps.repository.getOrderMatchDetail(token, runId)
