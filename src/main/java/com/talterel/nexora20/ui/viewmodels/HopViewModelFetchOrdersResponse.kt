package com.talterel.nexora20.ui.viewmodels

/**
 * The raw response is returned as is; callers check success themselves.
 */
internal suspend inline fun HopViewModel.fetchOrdersResponse(token: String) =
    deps.repository.getOrders(token)
