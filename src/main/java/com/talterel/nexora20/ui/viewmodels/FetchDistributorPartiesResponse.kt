package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.PaginatedResults

import retrofit2.Response

/**
 * Only page 1 is requested, at 500 per page; later pages are never fetched here.
 */
internal suspend fun BdOperationsViewModel.fetchDistributorPartiesResponse(token: String): Response<ApiResponse<PaginatedResults<DistributorParty>>> =
    deps.repository.getDistributors(token, 500, 1)
