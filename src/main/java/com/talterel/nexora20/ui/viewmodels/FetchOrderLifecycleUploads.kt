package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.OrderFulfillmentUploadsResponse
import retrofit2.Response

internal class FetchOrderLifecycleUploads(
    private val viewModel: OrderDeskViewModel,
    private val token: String
) {
    /**
     * Returns the raw Retrofit Response, so callers must check isSuccessful and body.
     */
    suspend operator fun invoke(): Response<OrderFulfillmentUploadsResponse> =
        viewModel.deps.repository.getOrderFulfillmentUploads(token)
}
