package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.TaMonthlyResponse
import retrofit2.Response

class LoadTaMonthlyResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val ym: String
) {
    /**
     * Keyed by the month string ym, unlike the yearId-based TA loads.
     */
    suspend operator fun invoke(): Response<TaMonthlyResponse> {
        return viewModel.deps.repository.getTaMonthly(token, ym)
    }
}
