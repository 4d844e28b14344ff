package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * JSON keys are snake_case through SerializedName, while id maps by property name. Any field may
 * be missing.
 */
data class HopOverdueBill(
    val id: Long? = null,
    @SerializedName("party_name") val partyName: String? = null,
    @SerializedName("txn_number") val txnNumber: String? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("balance_amount") val balanceAmount: Double? = null,
    @SerializedName("days_overdue") val daysOverdue: Int? = null
)
