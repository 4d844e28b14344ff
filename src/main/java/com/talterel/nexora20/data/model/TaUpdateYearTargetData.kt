package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Holds three targets (overall, distributor and manual), each as lakhs, rupees and narration text.
 * 1 lakh is 100,000 rupees, so 250,000 rupees pairs with 2.5 lakhs.
 */
data class TaUpdateYearTargetData(
    @SerializedName("year_id") val yearId: Long? = null,
    @SerializedName("target_lakhs") val targetLakhs: Double? = null,
    @SerializedName("target_rupees") val targetRupees: Double? = null,
    @SerializedName("target_narration") val targetNarration: String? = null,
    @SerializedName("distributor_target_lakhs") val distributorTargetLakhs: Double? = null,
    @SerializedName("distributor_target_rupees") val distributorTargetRupees: Double? = null,
    @SerializedName("distributor_target_narration") val distributorTargetNarration: String? = null,
    @SerializedName("target_source") val targetSource: String? = null,
    @SerializedName("manual_target_lakhs") val manualTargetLakhs: Double? = null,
    @SerializedName("manual_target_rupees") val manualTargetRupees: Double? = null,
    @SerializedName("manual_target_narration") val manualTargetNarration: String? = null,
)
