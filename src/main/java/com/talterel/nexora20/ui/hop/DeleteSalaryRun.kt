package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun deleteSalaryRun(
    token: String,
    id: Long,
    onChanged: () -> Unit,
    undo: MutableState<JsonObject?>,
) {
    // Reload whether or not the delete succeeded.
    runCatching {
        HopJsonApi.delete(token, "/api/v1/hop/salary/runs/$id")
    }
    // Failures are dropped silently and undo is always cleared, so the caller never sees an error.
    undo.value = null
    onChanged()
}
