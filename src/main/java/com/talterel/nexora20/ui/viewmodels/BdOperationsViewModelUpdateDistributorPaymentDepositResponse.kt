package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import com.talterel.nexora20.data.model.UpdateDistributorPaymentDepositRequest
import retrofit2.Response

/**
 * A null note is sent as an empty string, so note is never null in the request. Amount and
 * paymentDate are not checked here.
 */
internal suspend fun updateDistributorPaymentDepositResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    depositId: Long,
    amount: Double,
    paymentDate: String,
    note: String?,
): Response<DistributorPaymentDepositResponse> =
    viewModel.deps.repository.updateDistributorPaymentDeposit(
        token,
        depositId,
        UpdateDistributorPaymentDepositRequest(
            amount = amount,
            paymentDate = paymentDate,
            note = note.orEmpty(),
        ),
    )
