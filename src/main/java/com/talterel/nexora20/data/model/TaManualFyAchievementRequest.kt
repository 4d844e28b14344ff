package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The whole body is one figure in lakhs, sent as achievement_lakhs.
 */
data class TaManualFyAchievementRequest(
    @SerializedName("achievement_lakhs") val achievementLakhs: Double,
)
