package com.talterel.nexora20.ui.team

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun myAttendanceDialogRequestDay(
    token: String,
    day: AttendanceDay,
    note: String,
    approver: String,
    asking: MutableState<AttendanceDay?>,
    done: MutableState<String?>,
    month: MutableState<LocalDate>,
    sheet: MutableState<AttendanceSheet?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        // Any exception from the request ends in onFailure and leaves the request form open.
        TeamApi.requestDay(
            token,
            day.date,
            note,
            approver
        )
    }.onSuccess {
        // Close the request form, report success and reload the sheet.
        asking.value = null
        done.value = "Request sent for ${dayLabel(day.date)}."
        myAttendanceDialogLoad(token, month, sheet, error)
    }.onFailure { t ->
        error.value = t.message
    }
    // This is reset on both outcomes, and on success only after the reload returns.
    sending.value = false
}
