package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for one payment against a tracking id; note may be null.
 */
data class PaymentCollectionEntryRequest(
    @SerializedName("distributor_id") val distributorId: Long,
    @SerializedName("tracking_id") val trackingId: Long,
    val amount: Double,
    @SerializedName("payment_date") val paymentDate: String,
    val note: String? = null
)
