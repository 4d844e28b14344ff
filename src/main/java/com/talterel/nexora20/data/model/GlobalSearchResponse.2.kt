package com.talterel.nexora20.data.model

import com.talterel.nexora20.data.model.GlobalSearchResponse
import retrofit2.Response

/**
 * The query is sent as given; no trimming happens here.
 */
internal suspend fun HopViewModel.fetchGlobalSearchResponse(
    token: String,
    trimmed: String
): Response<GlobalSearchResponse> = deps.repository.globalSearch(token, trimmed)
