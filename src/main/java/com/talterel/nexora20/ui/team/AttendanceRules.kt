package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/**
 * When rules are absent, sheets fall back to 8 and 4 hours.
 */
data class AttendanceRules(
    @SerializedName("full_day_hours") val fullDayHours: Double = 8.0,
    @SerializedName("half_day_hours") val halfDayHours: Double = 4.0,
)
