package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// ── Preview models ──────────────────────────────────────────

data class DocPreviewHeader(
    val id: Long?,
    @SerializedName("source_txn_id") val sourceTxnId: Long?,
    @SerializedName("doc_title") val docTitle: String?,
    @SerializedName("doc_number") val docNumber: String?,
    @SerializedName("doc_date") val docDate: String?,
    @SerializedName("txn_type") val txnType: Int?,
    val status: String?,
    @SerializedName("total_amount") val totalAmount: Double?,
    @SerializedName("balance_amount") val balanceAmount: Double?,
    val notes: String?,
    @SerializedName("party_type") val partyType: String?,
    @SerializedName("po_number") val poNumber: String? = null,
    @SerializedName("po_date") val poDate: String? = null,
    @SerializedName("txn_time") val txnTime: String? = null,
    val revision: Long? = null
)
