package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A missing accounts key leaves the list null rather than empty.
 */
data class HopBankAccountsPayload(
    val accounts: List<HopBankAccount>? = null,
    @SerializedName("cash_available")
    val cashAvailable: Double? = null
)
