package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderLifecycleDetail

/**
 * Null on a non-2xx status, a success flag of false, or any thrown exception.
 */
internal suspend inline fun HopViewModel.openCiDistributorOverviewDetail(
    token: String,
    id: Long,
): OrderLifecycleDetail? =
    try {
        val resp = deps.apiWithWakeRetry { deps.repository.getOrderLifecycleTracking(token, id) }
        // A missing body or a null success flag does not count as failure.
        if (resp.isSuccessful &&
            resp.body()?.success != false
        ) {
            resp.body()?.data
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
