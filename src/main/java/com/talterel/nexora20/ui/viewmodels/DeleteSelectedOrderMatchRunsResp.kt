package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.BulkDeleteData
import retrofit2.Response

internal class DeleteSelectedOrderMatchRunsResp(
    private val model: OrderDeskViewModel,
    private val token: String,
    private val unique: List<Long>,
) {
    /**
     * All ids go in one call; check both the HTTP status and the ApiResponse body.
     */
    suspend operator fun invoke(): Response<ApiResponse<BulkDeleteData>> =
        model.deps.repository.deleteSelectedOrderMatchRuns(token, unique)
}
