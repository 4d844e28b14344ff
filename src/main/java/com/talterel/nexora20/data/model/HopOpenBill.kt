package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Either id or txn_id may carry the bill's key, and billId() prefers id. Every amount is a
 * nullable Double, so callers must handle a missing value.
 */
data class HopOpenBill(
    val id: Long? = null,
    @SerializedName("txn_id") val txnId: Long? = null,
    @SerializedName("txn_number") val txnNumber: String? = null,
    @SerializedName("txn_date") val txnDate: String? = null,
    @SerializedName("txn_label") val txnLabel: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    val due: Double? = null,
    @SerializedName("total_amount") val totalAmount: Double? = null,
    @SerializedName("balance_amount") val balanceAmount: Double? = null,
    @SerializedName("linked_here") val linkedHere: Double? = null
) {
    // Uses id when present, otherwise falls back to txnId.
    fun billId(): Long? = id ?: txnId
}
