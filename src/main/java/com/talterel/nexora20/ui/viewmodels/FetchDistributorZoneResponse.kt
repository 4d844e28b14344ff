package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorZoneResponse

import retrofit2.Response

/**
 * yearId is passed through unchanged, null included; the repository decides what it means.
 */
internal suspend fun BdOperationsViewModel.fetchDistributorZoneResponse(token: String, yearId: Long?): Response<DistributorZoneResponse> =
    deps.repository.getDistributorZone(token, yearId)
