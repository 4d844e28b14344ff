package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertRequest
import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertResponse
import retrofit2.Response

/**
 * Returns the raw Retrofit response unchecked, so callers must test isSuccessful and body
 * themselves.
 */
internal suspend fun BdOperationsViewModel.fetchDistributorSecondarySaleResponse(
    token: String,
    distributorId: Long,
    year: Int,
    month: Int,
    amount: Double,
    note: String?
): Response<DistributorSecondarySalesUpsertResponse> {
    return deps.repository.upsertDistributorSecondarySale(
        token,
        DistributorSecondarySalesUpsertRequest(
            distributorId,
            year,
            month,
            amount,
            note
        )
    )
}
