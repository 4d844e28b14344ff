package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun updateSoDate(
    token: String,
    soId: Long,
    ed: String,
    onChanged: () -> Unit,
    d: MutableState<JsonObject?>,
    editDate: MutableState<String?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/dist/so/$soId/date", mapOf("so_date" to ed.trim())).asJsonObject
    }.onSuccess { r ->
        d.value = r
        // Cleared only on success, so a failed save keeps the typed date.
        editDate.value = null
        onChanged()
    }.onFailure { err.value = it.message }
    // Runs after both success and failure.
    busy.value = false
}
