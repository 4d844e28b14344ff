package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.MastersBulkUploadData
import okhttp3.MultipartBody
import retrofit2.Response

/** Uploads a party master file through the retailers bulk upload endpoint. */
internal class BulkUploadPartyMasterCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val part: MultipartBody.Part,
) {
    /**
     * The part is forwarded unchanged, so its form field name, filename and media type come from
     * whoever built it.
     */
    suspend operator fun invoke(): Response<ApiResponse<MastersBulkUploadData>> =
        viewModel.deps.repository.bulkUploadRetailers(token, part)
}
