package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorSecondarySalesResponse

import retrofit2.Response

/**
 * Status checks are left to whoever receives this Response.
 */
internal suspend fun BdOperationsViewModel.fetchDistributorSecondarySalesResponse(token: String): Response<DistributorSecondarySalesResponse> =
    deps.repository.getDistributorSecondarySales(token)
