package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// -- Bank Accounts
data class HopCreateBankAccountRequest(
    val name: String,
    @SerializedName("account_type") val accountType: String = "bank",
    @SerializedName("account_number") val accountNumber: String? = null,
    val ifsc: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    val branch: String? = null,
    @SerializedName("opening_balance") val openingBalance: Double? = 0.0
)
