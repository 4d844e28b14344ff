package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Request body to log a payment against one season/category bucket of a distributor. */
data class DistributorPaymentDepositRequest(
    @SerializedName("distributor_id") val distributorId: Long,
    val season: String,
    val category: String,
    val amount: Double,
    @SerializedName("payment_date") val paymentDate: String,
    val note: String? = null,
)
