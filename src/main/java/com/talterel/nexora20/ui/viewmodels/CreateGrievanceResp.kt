package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CreateGrievanceRequest
import com.talterel.nexora20.data.model.GrievanceResponse
import retrofit2.Response

/**
 * Arguments map by position into CreateGrievanceRequest, so their order must match its
 * constructor. linkTodoId may be null and is passed through.
 */
internal suspend fun BdOperationsViewModel.createGrievanceResp(
    token: String,
    distributorId: Long,
    problemText: String,
    problemDate: String,
    complaintMode: String,
    emailSubject: String?,
    linkTodoId: Long?
): Response<GrievanceResponse> = deps.repository.createGrievance(
    token,
    CreateGrievanceRequest(
        distributorId,
        problemText,
        problemDate,
        complaintMode,
        emailSubject,
        linkTodoId
    )
)
