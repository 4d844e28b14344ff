package com.talterel.nexora20.ui.viewmodels

/**
 * Single attempt; the detail loader wraps this same call in apiWithWakeRetry.
 */
internal suspend inline fun HopViewModel.openCiDistributorOverviewResponse(
    token: String,
    id: Long,
) = deps.repository.getOrderLifecycleTracking(token, id)
