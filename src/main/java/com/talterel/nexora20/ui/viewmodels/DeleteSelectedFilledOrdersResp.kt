package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.BulkDeleteResponse
import retrofit2.Response

internal class DeleteSelectedFilledOrdersResp(
    private val model: OrderDeskViewModel,
    private val token: String,
    private val unique: List<Long>,
) {
    /**
     * The ids go unchanged in one request; callers inspect the returned Response status.
     */
    suspend operator fun invoke(): Response<BulkDeleteResponse> =
        model.deps.repository.deleteSelectedFilledOrders(token, unique)
}
