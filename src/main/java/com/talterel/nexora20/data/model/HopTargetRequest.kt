package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both fields are non-null, so a target cannot be built without a period label and an amount.
 */
data class HopTargetRequest(
    @SerializedName("period_label")  val periodLabel: String,
    @SerializedName("target_amount") val targetAmount: Double
)
