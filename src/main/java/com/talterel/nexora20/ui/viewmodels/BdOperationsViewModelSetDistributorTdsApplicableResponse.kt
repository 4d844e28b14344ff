package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentDepositResponse
import com.talterel.nexora20.data.model.SetDistributorTdsRequest
import retrofit2.Response

/**
 * This mirrors the CD rate call. The season is sent as is, and the flag is set per
 * distributor, season and category.
 */
internal suspend fun setDistributorTdsApplicableResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    distributorId: Long,
    season: String,
    category: String,
    tdsApplicable: Boolean,
): Response<DistributorPaymentDepositResponse> =
    viewModel.deps.repository.setDistributorTdsApplicable(
        token,
        SetDistributorTdsRequest(
            distributorId = distributorId,
            season = season,
            category = category,
            tdsApplicable = tdsApplicable,
        ),
    )
