package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PaymentCollectionResponse
import retrofit2.Response

private class FetchPaymentCollectionResponse(
    private val viewModel: OrderDeskViewModel,
    private val token: String
) {
    /**
     * Returns the raw Retrofit Response, so callers must check isSuccessful and body.
     */
    suspend operator fun invoke(): Response<PaymentCollectionResponse> =
        viewModel.deps.repository.getPaymentCollection(token)
}
