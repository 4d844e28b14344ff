package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import retrofit2.Response

/**
 * Returns the raw Response without checking its status or body here.
 */
internal suspend fun BdOperationsViewModel.deleteDistributorPaymentDepositResp(token: String, depositId: Long): Response<DistributorPaymentDepositResponse> =
    deps.repository.deleteDistributorPaymentDeposit(token, depositId)
