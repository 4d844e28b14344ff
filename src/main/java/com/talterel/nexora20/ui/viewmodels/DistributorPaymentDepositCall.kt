package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentDepositRequest
import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import retrofit2.Response

/** Sends a distributor payment deposit through the repository. */
internal class DistributorPaymentDepositCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val distributorId: Long,
    private val season: String,
    private val category: String,
    private val amount: Double,
    private val paymentDate: String,
    private val note: String?,
) {
    /**
     * The request takes its fields by position, and season, category, paymentDate and note are all
     * Strings, so reordering them still compiles but sends wrong values.
     */
    suspend operator fun invoke(): Response<DistributorPaymentDepositResponse> =
        viewModel.deps.repository.addDistributorPaymentDeposit(
            token,
            DistributorPaymentDepositRequest(distributorId, season, category, amount, paymentDate, note),
        )
}
