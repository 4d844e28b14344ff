package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PaymentCollectionEntryResponse
import retrofit2.Response

internal class DeletePaymentCollectionEntryResp(
    private val model: OrderDeskViewModel,
    private val token: String,
    private val entryId: Long,
) {
    /**
     * Raw Retrofit Response: HTTP error statuses don't throw, so callers must check isSuccessful.
     */
    suspend operator fun invoke(): Response<PaymentCollectionEntryResponse> =
        model.deps.repository.deletePaymentCollectionEntry(token, entryId)
}
