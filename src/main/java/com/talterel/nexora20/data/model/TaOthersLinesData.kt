package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Totals and target each come as lakhs, rupees and narration, like TaOthersLine amounts. Missing
 * keys stay null, so check before doing arithmetic.
 */
data class TaOthersLinesData(
    @SerializedName("year_id") val yearId: Long? = null,
    @SerializedName("fy_label") val fyLabel: String? = null,
    @SerializedName("others_name") val othersName: String? = null,
    val lines: List<TaOthersLine>? = null,
    @SerializedName("total_achievement_lakhs") val totalAchievementLakhs: Double? = null,
    @SerializedName("total_achievement_rupees") val totalAchievementRupees: Double? = null,
    @SerializedName("total_achievement_narration") val totalAchievementNarration: String? = null,
    @SerializedName("target_lakhs") val targetLakhs: Double? = null,
    @SerializedName("target_rupees") val targetRupees: Double? = null,
    @SerializedName("target_narration") val targetNarration: String? = null,
)
