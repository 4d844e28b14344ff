package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves keys missing from the response null; status, message
 * and desk use their property names as JSON keys.
 */
data class HopCreateDocumentData(
    @SerializedName("party_txn_id") val partyTxnId: Long?,
    @SerializedName("source_txn_id") val sourceTxnId: Long?,
    @SerializedName("txn_number") val txnNumber: String?,
    @SerializedName("txn_type") val txnType: Int?,
    @SerializedName("txn_label") val txnLabel: String? = null,
    @SerializedName("txn_date") val txnDate: String? = null,
    @SerializedName("total_amount") val totalAmount: Double? = null,
    @SerializedName("customer_id") val customerId: Long? = null,
    @SerializedName("party_name") val partyName: String? = null,
    val status: String? = null,
    val message: String? = null,
    val desk: HopDeskInfo? = null
)
