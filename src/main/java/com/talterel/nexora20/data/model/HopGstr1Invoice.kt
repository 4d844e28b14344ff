package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One row of HopGstr1Report.invoices; every field is nullable, so JSON keys that are absent stay
 * null.
 */
data class HopGstr1Invoice(
    val id: Long? = null,
    @SerializedName("txn_number") val txnNumber: String? = null,
    @SerializedName("txn_date") val txnDate: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    @SerializedName("total_amount") val totalAmount: Double? = null,
    @SerializedName("balance_amount") val balanceAmount: Double? = null,
    @SerializedName("status_text") val statusText: String? = null
)
