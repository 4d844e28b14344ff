package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The Gson names map the snake_case JSON keys. Amount and balance are separate values, and any
 * field absent from the payload stays null.
 */
data class HopCommissionInvoice(
    val id: Long? = null,
    @SerializedName("invoice_no") val invoiceNo: String? = null,
    @SerializedName("customer_company") val customerCompany: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    val amount: Double? = null,
    val balance: Double? = null,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("party_txn_id") val partyTxnId: Long? = null,
    @SerializedName("source_txn_id") val sourceTxnId: Long? = null,
    val status: String? = null
)
