package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import retrofit2.Response

/**
 * Only the token and trackingId are passed, and no local state is read or changed here.
 */
internal suspend fun OrderDeskViewModel.requestDeleteOrderTracking(
    token: String,
    trackingId: Long
): Response<ApiResponse<Any>> = deps.repository.deleteOrderTracking(token, trackingId)
