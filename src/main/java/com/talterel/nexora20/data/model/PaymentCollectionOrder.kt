package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amounts are Doubles taken as sent; outstanding is not derived here from soBillAmount and
 * paidAmount, and a missing payments key gives null, not empty.
 */
data class PaymentCollectionOrder(
    @SerializedName("tracking_id") val trackingId: Long? = null,
    @SerializedName("order_ref_no") val orderRefNo: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("so_bill_amount") val soBillAmount: Double? = null,
    @SerializedName("paid_amount") val paidAmount: Double? = null,
    val outstanding: Double? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val payments: List<PaymentCollectionEntry>? = null
)
