package com.talterel.nexora20.data.model

import com.talterel.nexora20.data.model.GlobalSearchResponse
import com.talterel.nexora20.ui.viewmodels.HopViewModel
import retrofit2.Response

/**
 * success defaults to true, so a body without that key reads as successful.
 */
data class GlobalSearchResponse(
    val query: String? = null,
    val results: GlobalSearchResults? = null,
    val success: Boolean? = true,
    val error: ApiError? = null
)

/**
 * The query is sent as given; no trimming happens here.
 */
internal suspend fun HopViewModel.fetchGlobalSearchResponse(
    token: String,
    trimmed: String
): Response<GlobalSearchResponse> = deps.repository.globalSearch(token, trimmed)
