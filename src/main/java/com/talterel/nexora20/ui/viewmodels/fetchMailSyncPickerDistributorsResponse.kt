package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.DistributorParty
import retrofit2.Response

/**
 * Feeds the mail-sync picker; the caller checks the Response status.
 */
suspend fun CloudSettingsViewModel.fetchMailSyncPickerDistributorsResponse(token: String): Response<ApiResponse<List<DistributorParty>>> =
    deps.repository.getMasterDistributors(token)
