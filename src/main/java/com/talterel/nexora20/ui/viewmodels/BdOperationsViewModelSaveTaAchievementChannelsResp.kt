package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaAchievementChannels
import retrofit2.Response

/**
 * yearId selects the year; the response is passed back unchecked to the caller.
 */
internal suspend fun BdOperationsViewModel.saveTaAchievementChannelsResp(
    token: String,
    yearId: Long,
    request: TaAchievementChannels,
): Response<ApiResponse<TaAchievementChannels>> = deps.repository.putTaAchievementChannels(token, yearId, request)
