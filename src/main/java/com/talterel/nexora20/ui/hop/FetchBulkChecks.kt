package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun fetchBulkChecks(
    token: String,
    job: Int,
    checks: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching { HopJsonApi.get(token, "/api/v1/hop/dist/bulk/$job/checks").asJsonObject }
        .onSuccess { checks.value = it }
        .onFailure { err.value = it.message }
    // Cleared either way; on failure, checks keeps its previous value.
    busy.value = null
}
