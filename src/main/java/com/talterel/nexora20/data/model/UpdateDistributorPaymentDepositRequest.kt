package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Request body to edit a logged deposit; the bucket it belongs to stays as it was. */
data class UpdateDistributorPaymentDepositRequest(
    val amount: Double,
    @SerializedName("payment_date") val paymentDate: String,
    val note: String,
)
