package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlin.text.toDoubleOrNull

internal suspend fun submitPayDialog(
    token: String,
    r: JsonObject, month: String, pd: Double, rec: Double,
    bonus: MutableState<String>, deductions: MutableState<String>,
    mode: MutableState<String>, account: MutableState<Long?>, date: MutableState<String>,
    onDone: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Blank or non-numeric bonus and deductions text is sent as 0.0, not rejected.
        HopJsonApi.post(token, "/api/v1/hop/salary/pay", mapOf(
            "staff_id" to l(r, "staff_id"),
            "month" to month,
            "present_days" to pd,
            "bonus" to (bonus.value.toDoubleOrNull() ?: 0.0),
            "deductions" to (deductions.value.toDoubleOrNull() ?: 0.0),
            "advance_recover" to rec,
            "payment_mode" to mode.value,
            "payment_account_id" to account.value,
            "date" to date.value,
        ))
    }.onSuccess { onDone() }
        .onFailure { err.value = it.message }
    // Runs after either outcome; on success any earlier err message is left in place.
    busy.value = false
}
