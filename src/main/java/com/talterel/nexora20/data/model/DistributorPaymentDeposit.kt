package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** A single logged payment deposit. */
data class DistributorPaymentDeposit(
    val id: Long? = null,
    val amount: Double? = null,
    @SerializedName("payment_date") val paymentDate: String? = null,
    val note: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
