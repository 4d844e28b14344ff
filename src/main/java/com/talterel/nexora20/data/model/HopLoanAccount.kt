package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopLoanAccount(
    val id: Long? = null,
    val name: String? = null,
    val lender: String? = null,
    @SerializedName("loan_type") val loanType: String? = null,
    val principal: Double? = null,
    @SerializedName("opening_balance") val openingBalance: Double? = null,
    val outstanding: Double? = null,
    @SerializedName("interest_pct") val interestPct: Double? = null,
    @SerializedName("emi_amount") val emiAmount: Double? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("linked_bank_account_id") val linkedBankAccountId: Long? = null,
)
