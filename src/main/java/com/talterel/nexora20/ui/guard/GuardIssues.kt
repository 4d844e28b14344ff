package com.talterel.nexora20.ui.guard

import com.google.gson.annotations.SerializedName

/**
 * counts is nullable, so an absent map stays distinct from an empty one.
 */
data class GuardIssues(
    val issues: List<GuardIssue> = emptyList(),
    val alerts: Int = 0,
    @SerializedName("counts") val counts: Map<String, Int>? = null,
)
