package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.FilledOrdersListResponse
import retrofit2.Response

internal class FetchFilledOrdersResp(
    private val model: OrderDeskViewModel,
    private val token: String,
) {
    /**
     * Returns the raw Response; nothing here falls back to the cached list on failure.
     */
    suspend operator fun invoke(): Response<FilledOrdersListResponse> =
        model.deps.repository.getFilledOrdersList(token)
}
