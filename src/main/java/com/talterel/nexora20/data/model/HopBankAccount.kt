package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters default to null, so Kotlin emits a no-arg constructor Gson can use; missing keys
 * stay null.
 */
data class HopBankAccount(
    val id: Long? = null,
    val name: String? = null,
    @SerializedName("account_type")
    val accountType: String? = null,
    @SerializedName("account_number")
    val accountNumber: String? = null,
    val ifsc: String? = null,
    @SerializedName("bank_name")
    val bankName: String? = null,
    val branch: String? = null,
    @SerializedName("current_balance")
    val currentBalance: Double? = null,
    @SerializedName("opening_balance")
    val openingBalance: Double? = null,
    @SerializedName("created_by_name")
    val createdByName: String? = null
)
