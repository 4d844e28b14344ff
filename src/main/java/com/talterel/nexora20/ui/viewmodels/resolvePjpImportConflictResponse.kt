package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PjpBulkDayItem
import com.talterel.nexora20.data.model.PjpDay
import com.talterel.nexora20.data.model.toPjpDayRequest

import retrofit2.Response

/**
 * Resolves the conflict by upserting the incoming item, so it replaces any existing plan for
 * planDate.
 */
suspend fun BdOperationsViewModel.resolvePjpImportConflictResponse(
    token: String,
    planDate: String,
    incoming: PjpBulkDayItem
): Response<ApiResponse<PjpDay>> = deps.repository.upsertPjpDay(
    token,
    planDate,
    incoming.toPjpDayRequest()
)
