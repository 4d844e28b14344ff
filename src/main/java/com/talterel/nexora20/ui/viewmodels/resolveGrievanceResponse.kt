package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.GrievanceResponse
import com.talterel.nexora20.data.model.ResolveGrievanceRequest

import retrofit2.Response

suspend fun BdOperationsViewModel.resolveGrievanceResponse(
    token: String,
    grievanceId: Long,
    solutionText: String
): Response<GrievanceResponse> = deps.repository.resolveGrievance(
    token,
    grievanceId,
    ResolveGrievanceRequest(solutionText)
)
