package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.PaginatedResults

import retrofit2.Response

/**
 * Retailers reuse the DistributorParty type; a single call asks for page 1 at 500.
 */
internal suspend fun BdOperationsViewModel.fetchRetailersResponse(token: String): Response<ApiResponse<PaginatedResults<DistributorParty>>> =
    deps.repository.getRetailers(token, 500, 1)
