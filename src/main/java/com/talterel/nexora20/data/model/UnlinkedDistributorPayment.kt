package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unannotated fields read same-named JSON keys; only paymentDate maps from payment_date.
 */
data class UnlinkedDistributorPayment(
    val id: Long? = null,
    val amount: Double? = null,
    @SerializedName("payment_date") val paymentDate: String? = null,
    val note: String? = null,
    val suggest: List<UnlinkedPaymentSuggestion>? = null
)
