package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Totals across distributors as sent; any total is null when its key is absent.
 */
data class PaymentCollectionSummary(
    @SerializedName("distributor_count") val distributorCount: Int? = null,
    @SerializedName("so_bill_total") val soBillTotal: Double? = null,
    @SerializedName("paid_total") val paidTotal: Double? = null,
    @SerializedName("outstanding_total") val outstandingTotal: Double? = null
)
