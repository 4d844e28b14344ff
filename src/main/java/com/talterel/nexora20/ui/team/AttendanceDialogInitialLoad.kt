package com.talterel.nexora20.ui.team

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun attendanceDialogInitialLoad(
    token: String,
    month: MutableState<LocalDate>,
    sheet: MutableState<AttendanceSheet?>,
    full: MutableState<String>,
    half: MutableState<String>,
    error: MutableState<String?>,
) {
    // The save path reruns this same loader after success, so first load and reload match.
    attendanceDialogLoad(token, month, sheet, full, half, error)
}
