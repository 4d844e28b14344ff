package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import com.talterel.nexora20.data.model.SetDistributorCdRateRequest
import retrofit2.Response

/**
 * The season is sent as is. Values pass through untrimmed, and cdPercent has no range check
 * here.
 */
internal suspend fun setDistributorCdRateResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    distributorId: Long,
    season: String,
    category: String,
    cdPercent: Double,
): Response<DistributorPaymentDepositResponse> =
    viewModel.deps.repository.setDistributorCdRate(
        token,
        SetDistributorCdRateRequest(
            distributorId = distributorId,
            season = season,
            category = category,
            cdPercent = cdPercent,
        ),
    )
