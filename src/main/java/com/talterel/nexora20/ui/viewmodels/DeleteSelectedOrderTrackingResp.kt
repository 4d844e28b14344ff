package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.BulkDeleteData
import retrofit2.Response

internal class DeleteSelectedOrderTrackingResp(
    private val model: OrderDeskViewModel,
    private val token: String,
    private val unique: List<Long>,
) {
    /**
     * One request carries every id; a successful HTTP status still needs the ApiResponse body
     * checked.
     */
    suspend operator fun invoke(): Response<ApiResponse<BulkDeleteData>> =
        model.deps.repository.deleteSelectedOrderTracking(token, unique)
}
