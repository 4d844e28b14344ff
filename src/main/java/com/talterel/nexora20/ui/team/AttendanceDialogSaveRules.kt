package com.talterel.nexora20.ui.team

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Both fields are parsed before sending, so one bad field stops the whole save and nothing is
 * sent.
 */
internal suspend fun attendanceDialogSaveRules(
    token: String,
    full: MutableState<String>,
    half: MutableState<String>,
    month: MutableState<LocalDate>,
    sheet: MutableState<AttendanceSheet?>,
    error: MutableState<String?>,
) {
    runCatching {
        // A value that is not a number fails here and is shown as the error.
        TeamApi.setRules(
            token,
            full.value.toDouble(),
            half.value.toDouble()
        )
    }.onSuccess {
        // Reload the sheet so it reflects the saved rules.
        attendanceDialogLoad(token, month, sheet, full, half, error)
    }.onFailure { t ->
        error.value = t.message
    }
}
