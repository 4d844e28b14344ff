package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * No defaults here, so a missing key is left null.
 */
data class MonthlyStats(
    @SerializedName("sales") val sales: Double?,
    @SerializedName("target") val target: Double?,
    @SerializedName("period_label") val periodLabel: String?,
)
