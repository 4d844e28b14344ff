package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.hopPostJson
import java.time.YearMonth

private suspend fun saveTarget(
    token: String,
    month: YearMonth,
    amt: Double?,
    onSaved: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val body = JsonObject().apply {
            addProperty("period_label", month.toString())
            // A null amount is sent as JSON null rather than left out.
            addProperty("target_amount", amt)
        }
        hopPostJson(token, "/api/v1/hop/targets", body)
    }.onSuccess { onSaved() }
        .onFailure { err.value = it.message }
    // Cleared on both success and failure, after onSaved or the error message has been set.
    busy.value = false
}
