package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The target arrives in both lakhs and rupees, and nothing here ties the two together. A missing
 * is_others reads as false, but an explicit null stays null.
 */
data class TaDistributorTargetRow(
    @SerializedName("distributor_name")
    val distributorName: String? = null,
    @SerializedName("display_label")
    val displayLabel: String? = null,
    @SerializedName("is_others")
    val isOthers: Boolean? = false,
    @SerializedName("target_lakhs")
    val targetLakhs: Double? = null,
    @SerializedName("target_rupees")
    val targetRupees: Double? = null,
    @SerializedName("target_narration")
    val targetNarration: String? = null,
)
