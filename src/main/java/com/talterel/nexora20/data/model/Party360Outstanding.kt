package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A missing amount deserializes to null, not zero, so callers must handle null.
 */
data class Party360Outstanding(
    @SerializedName("party_id") val partyId: Long?,
    val outstanding: Double?,
    val overdue: Double?,
    val current: Double?,
    @SerializedName("credit_limit") val creditLimit: Double?,
    @SerializedName("available_credit") val availableCredit: Double?
)
