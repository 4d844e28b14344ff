package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a missing JSON key reads as null rather than zero or empty.
 */
data class PaymentCollectionDistributor(
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("so_bill_total") val soBillTotal: Double? = null,
    @SerializedName("paid_total") val paidTotal: Double? = null,
    @SerializedName("outstanding_total") val outstandingTotal: Double? = null,
    val orders: List<PaymentCollectionOrder>? = null
)
