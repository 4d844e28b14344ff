package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The target goes in rupees, not lakhs. confirm_both is sent as false unless set.
 */
data class TaUpdateYearTargetRequest(
    @SerializedName("target_rupees") val targetRupees: Double,
    @SerializedName("confirm_both") val confirmBoth: Boolean = false,
)
