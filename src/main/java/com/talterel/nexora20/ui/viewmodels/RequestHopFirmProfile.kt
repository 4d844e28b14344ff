package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.HopFirmProfile
import retrofit2.Response

/**
 * Firm profile is wrapped in ApiResponse inside Retrofit's Response; check both.
 */
internal suspend fun HopViewModel.requestHopFirmProfile(token: String): Response<ApiResponse<HopFirmProfile>> =
    deps.repository.getHopFirmProfile(token)
