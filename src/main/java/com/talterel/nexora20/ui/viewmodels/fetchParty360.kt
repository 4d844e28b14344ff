package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.Party360Data

import retrofit2.Response

/**
 * Returns the raw Retrofit response; callers must check status and unwrap data.
 */
suspend fun BdOperationsViewModel.fetchParty360(
    token: String,
    partyType: String,
    partyId: Long
): Response<ApiResponse<Party360Data>> = deps.repository.getParty360(token, partyType, partyId)
