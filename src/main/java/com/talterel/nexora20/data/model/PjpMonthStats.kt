package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Counts stay nullable, so an absent count reads as null, not zero.
 */
data class PjpMonthStats(
    @SerializedName("days_in_month") val daysInMonth: Int? = null,
    @SerializedName("planned_days") val plannedDays: Int? = null,
    @SerializedName("outstation_nights") val outstationNights: Int? = null
)
