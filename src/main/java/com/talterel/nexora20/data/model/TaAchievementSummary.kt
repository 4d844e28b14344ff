package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every value is nullable. percentage and activeAchievement are read from the response as sent;
 * nothing here derives them from targetLakhs or the totals.
 */
data class TaAchievementSummary(
    @SerializedName("target_lakhs") val targetLakhs: Double? = null,
    @SerializedName("achievement_manual_fy") val achievementManualFy: Double? = null,
    @SerializedName("achievement_excel_total") val achievementExcelTotal: Double? = null,
    @SerializedName("achievement_ci_total") val achievementCiTotal: Double? = null,
    @SerializedName("achievement_manual_distributor_total") val achievementManualDistributorTotal: Double? = null,
    @SerializedName("active_source") val activeSource: String? = null,
    @SerializedName("active_achievement") val activeAchievement: Double? = null,
    val percentage: Double? = null,
    val unit: String? = null
)
