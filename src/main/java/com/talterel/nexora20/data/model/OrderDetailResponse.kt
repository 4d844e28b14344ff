package com.talterel.nexora20.data.model

import com.talterel.nexora20.ui.viewmodels.HopViewModel
import com.talterel.nexora20.data.model.OrderLifecycleDetailResponse
import retrofit2.Response

/**
 * Returns the raw Retrofit response; callers check status and body themselves.
 */
internal suspend fun HopViewModel.fetchOrderDetailResponse(
    token: String,
    orderId: Long
): Response<OrderLifecycleDetailResponse> = deps.repository.getOrderLifecycleTracking(token, orderId)
