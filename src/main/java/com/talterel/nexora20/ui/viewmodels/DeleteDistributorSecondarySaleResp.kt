package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorSecondarySalesUpsertResponse
import retrofit2.Response

/**
 * The delete reuses the secondary-sales upsert response type and returns the raw Response
 * unchecked.
 */
internal suspend fun BdOperationsViewModel.deleteDistributorSecondarySaleResp(token: String, entryId: Long): Response<DistributorSecondarySalesUpsertResponse> =
    deps.repository.deleteDistributorSecondarySale(token, entryId)
