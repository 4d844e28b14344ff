package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PaymentCollectionEntryRequest
import com.talterel.nexora20.data.model.PaymentCollectionEntryResponse
import retrofit2.Response

/**
 * The trackingId argument goes out as distributorOutstandingId, while paymentDate and note are
 * sent as given, with no parsing here.
 */
internal suspend fun OrderDeskViewModel.requestPaymentCollectionEntry(
    token: String,
    distributorId: Long,
    trackingId: Long,
    amount: Double,
    paymentDate: String,
    note: String
): Response<PaymentCollectionEntryResponse> = deps.repository.createPaymentCollectionEntry(
    token = token,
    body = PaymentCollectionEntryRequest(
        distributorId = distributorId,
        trackingId = trackingId,
        amount = amount,
        paymentDate = paymentDate,
        note = note
    )
)
