package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.AutoMatchLogList
import retrofit2.Response

internal class FetchAutoMatchNeedsAttentionResp(
    private val model: OrderDeskViewModel,
    private val token: String,
) {
    /**
     * The arguments true and 50 are fixed here; callers cannot vary them through this class.
     */
    suspend operator fun invoke(): Response<ApiResponse<AutoMatchLogList>> =
        model.deps.repository.getAutoMatchLog(token, true, 50)
}
