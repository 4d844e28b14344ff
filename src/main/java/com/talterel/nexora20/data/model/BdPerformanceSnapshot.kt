package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every figure may be null, and achievementPct is read as sent rather than computed here.
 */
data class BdPerformanceSnapshot(
    @SerializedName("sales") val sales: Double?,
    @SerializedName("target") val target: Double?,
    @SerializedName("achievement_pct") val achievementPct: Double?,
    @SerializedName("period") val period: String?,
    @SerializedName("stats") val stats: BdTargetStats? = null,
)
