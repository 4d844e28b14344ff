package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * With no defaults, any field may be null, so callers must null-check.
 */
data class ExecutiveHomeData(
    val user: ExecutiveHomeUser?,
    val counts: ExecutiveHomeCounts?,
    @SerializedName("target_achievement")
    val targetAchievement: ExecutiveTarget?,
    @SerializedName("pending_actions")
    val pendingActions: List<ExecutivePendingAction>?,
    @SerializedName("recent_visits")
    val recentVisits: List<ExecutiveVisit>?
)
