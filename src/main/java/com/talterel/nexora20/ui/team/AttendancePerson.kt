package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/** One person's day-marks across the month, with their totals. */
data class AttendancePerson(val id: Long = 0, val username: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    val days: List<AttendanceDay> = emptyList(),
    val present: Int = 0, val half: Int = 0, val absent: Int = 0,
    @SerializedName("total_hours") val totalHours: Double = 0.0,
    val pending: Int = 0,
    @SerializedName("not_tracked") val notTracked: Boolean = false)
