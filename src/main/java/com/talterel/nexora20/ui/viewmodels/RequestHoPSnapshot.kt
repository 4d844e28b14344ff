package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.HoPSnapshot
import retrofit2.Response

/**
 * Snapshot is wrapped in ApiResponse inside the Retrofit Response; check both.
 */
internal suspend fun HopViewModel.requestHoPSnapshot(token: String): Response<ApiResponse<HoPSnapshot>> =
    deps.repository.getHoPSnapshot(token)
