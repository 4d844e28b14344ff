package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson skips the constructor here, so a missing is_checked_in reads as false.
 */
data class AttendanceStatus(
    @SerializedName("is_checked_in") val isCheckedIn: Boolean,
    @SerializedName("check_in_time") val checkInTime: String? = null,
    @SerializedName("check_out_time") val checkOutTime: String? = null,
    @SerializedName("total_hours") val totalHours: String? = null,
)
