package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.PjpBulkUpsertRequest
import com.talterel.nexora20.data.model.PjpMonthData
import retrofit2.Response

/**
 * Upserts bulkBody for month ym in one call and returns the raw Response, so callers must check
 * success themselves.
 */
class ImportPjpBulkResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val ym: String,
    private val bulkBody: PjpBulkUpsertRequest
) {
    suspend operator fun invoke(): Response<ApiResponse<PjpMonthData>> {
        return viewModel.deps.repository.bulkUpsertPjpMonth(token, ym, bulkBody)
    }
}
