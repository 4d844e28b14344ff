package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * days reuses PjpDay, the same day type as the month view; plannedDays is nullable.
 */
data class PjpWeekData(
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("week_offset") val weekOffset: Int? = null,
    val days: List<PjpDay>? = null,
    @SerializedName("planned_days") val plannedDays: Int? = null
)
