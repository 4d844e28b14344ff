package com.talterel.nexora20.ui.team

/** A month's attendance sheet: month + rules + rows. */
data class AttendanceSheet(
    val month: String = "",
    val rules: AttendanceRules = AttendanceRules(),
    val people: List<AttendancePerson> = emptyList(),
)
