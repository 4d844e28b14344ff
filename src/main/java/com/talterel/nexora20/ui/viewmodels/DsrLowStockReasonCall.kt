package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DsrLowStockReasonsResponse
import retrofit2.Response

/** Adds a DSR low-stock reason; the name is trimmed before sending. */
internal class DsrLowStockReasonCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val name: String,
) {
    /**
     * Only leading and trailing whitespace is removed; inner spaces and letter case reach the
     * repository unchanged.
     */
    suspend operator fun invoke(): Response<DsrLowStockReasonsResponse> =
        viewModel.deps.repository.addDsrLowStockReason(token, name.trim())
}
