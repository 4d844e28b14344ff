package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Request body for recording an entry on a bank account. */
data class HopBankEntryRequest(
    @SerializedName("account_id") val accountId: Long,
    @SerializedName("entry_type") val entryType: String,
    val amount: Double,
    @SerializedName("entry_date") val entryDate: String? = null,
    /** Counter account the entry is booked against. */
    @SerializedName("counterparty_account_id") val counterpartyAccountId: Long? = null,
    val reference: String? = null,
    val notes: String? = null,
)
