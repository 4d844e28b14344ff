package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a default, so a key missing from the JSON leaves that field null.
 * Dates stay unparsed strings.
 */
data class HopCheque(
    val id: Long? = null,
    @SerializedName("party_name") val partyName: String? = null,
    val amount: Double? = null,
    @SerializedName("cheque_no") val chequeNo: String? = null,
    @SerializedName("cheque_date") val chequeDate: String? = null,
    val status: String? = null,
    val direction: String? = null,
    @SerializedName("account_id") val accountId: Long? = null,
    @SerializedName("closed_on") val closedOn: String? = null,
    @SerializedName("txn_number") val txnNumber: String? = null
)
