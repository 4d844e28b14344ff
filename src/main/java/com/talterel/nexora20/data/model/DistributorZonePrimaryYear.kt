package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so an absent key reads as null, not zero; percentage is used as sent,
 * never computed from target and achievement here.
 */
data class DistributorZonePrimaryYear(
    @SerializedName("fy_label")
    val fyLabel: String? = null,
    @SerializedName("year_id")
    val yearId: Long? = null,
    @SerializedName("target_lakhs")
    val targetLakhs: Double? = null,
    @SerializedName("target_rupees")
    val targetRupees: Double? = null,
    @SerializedName("target_narration")
    val targetNarration: String? = null,
    @SerializedName("achievement_lakhs")
    val achievementLakhs: Double? = null,
    @SerializedName("achievement_rupees")
    val achievementRupees: Double? = null,
    @SerializedName("achievement_narration")
    val achievementNarration: String? = null,
    val percentage: Double? = null,
    val months: List<DistributorZoneMonthAmount>? = null
)
