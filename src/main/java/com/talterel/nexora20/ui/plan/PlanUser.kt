package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so keys missing from the JSON keep these values.
 */
data class PlanUser(
    val username: String = "",
    val status: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("days_left") val daysLeft: Int? = null,
)
