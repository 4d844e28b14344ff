package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Read-side twin of HopTargetRequest with the same JSON keys plus id, all nullable.
 */
data class HopTargetRow(
    val id: Long? = null,
    @SerializedName("period_label")  val periodLabel: String? = null,
    @SerializedName("target_amount") val targetAmount: Double? = null
)
