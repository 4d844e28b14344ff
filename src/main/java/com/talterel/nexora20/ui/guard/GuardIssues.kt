package com.talterel.nexora20.ui.guard

import com.google.gson.annotations.SerializedName

/**
 * counts is nullable, so an absent map stays distinct from an empty one.
 */
data class GuardIssues(
    val issues: List<GuardIssue> = emptyList(),
    val alerts: Int = 0,
    @SerializedName("counts") val counts: Map<String, Int>? = null,
) {
    /** Open issues of each area, as counted by the server; 0 when the area is absent. */
    val leakage: Int get() = counts?.get("leakage") ?: 0
    val stale: Int get() = counts?.get("stale") ?: 0
    val scams: Int get() = counts?.get("scams") ?: 0
    val energy: Int get() = counts?.get("energy") ?: 0
}
