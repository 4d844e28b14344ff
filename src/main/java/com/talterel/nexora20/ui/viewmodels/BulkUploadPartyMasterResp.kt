package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.MastersBulkUploadData
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Party master uploads go through the distributors bulk-upload call, and the part is forwarded
 * unchanged.
 */
internal suspend fun BdOperationsViewModel.bulkUploadPartyMasterResp(
    token: String,
    part: MultipartBody.Part
): Response<ApiResponse<MastersBulkUploadData>> = deps.repository.bulkUploadDistributors(token, part)
