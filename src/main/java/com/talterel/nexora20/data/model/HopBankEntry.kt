package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** A bank account entry. */
data class HopBankEntry(
    val id: Long? = null,
    @SerializedName("account_id") val accountId: Long? = null,
    @SerializedName("entry_date") val entryDate: String? = null,
    @SerializedName("entry_type") val entryType: String? = null,
    val amount: Double? = null,
    val reference: String? = null,
    val notes: String? = null,
    @SerializedName("counterparty_account_id") val counterpartyAccountId: Long? = null,
    @SerializedName("party_txn_id") val partyTxnId: Long? = null,
    val party: String? = null,
    val kind: String? = null,
    val number: String? = null,
    @SerializedName("against_bills") val againstBills: List<String>? = null,
    @SerializedName("other_account") val otherAccount: String? = null,
)
