package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentStatusResponse

import retrofit2.Response

/**
 * The raw Retrofit Response is returned, so callers check the HTTP status and body.
 */
internal suspend fun BdOperationsViewModel.fetchDistributorPaymentStatusResponse(token: String): Response<DistributorPaymentStatusResponse> =
    deps.repository.getDistributorPaymentStatus(token)
