package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One payment-collection record for a distributor.
 */
data class PaymentCollectionEntry(
    val id: Long? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("tracking_id") val trackingId: Long? = null,
    @SerializedName("order_ref_no") val orderRefNo: String? = null,
    val amount: Double? = null,
    @SerializedName("payment_date") val paymentDate: String? = null,
    val note: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
