package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.TaBreakupResponse
import retrofit2.Response

class LoadTaBreakupResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val yearId: Long
) {
    /**
     * Non-2xx replies come back as this Response rather than an exception.
     */
    suspend operator fun invoke(): Response<TaBreakupResponse> {
        return viewModel.deps.repository.getTaBreakup(token, yearId)
    }
}
