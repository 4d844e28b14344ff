package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.TaDistributorTargetsResponse
import retrofit2.Response

class LoadTaDistributorTargetsResp(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val yearId: Long
) {
    /**
     * Network failures still throw from here, so callers need a try/catch as well as a success
     * check.
     */
    suspend operator fun invoke(): Response<TaDistributorTargetsResponse> {
        return viewModel.deps.repository.getTaDistributorTargets(token, yearId)
    }
}
