package com.talterel.nexora20.ui.team

/**
 * Every field has a default, so a day missing from JSON keeps these values.
 */
data class AttendanceDay(val date: String = "", val hours: Double = 0.0,
    val status: String = "",
    val note: String? = null)
