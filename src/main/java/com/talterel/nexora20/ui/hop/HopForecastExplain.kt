package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private suspend fun explainForecast(
    token: String,
    explain: MutableState<JsonObject?>,
    explainErr: MutableState<String?>,
    explaining: MutableState<Boolean>
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/forecast/explain", emptyMap<String, Int>()).asJsonObject
    }.onSuccess { explain.value = it }
     .onFailure { explainErr.value = it.message }
    // Cleared whether the request succeeded or failed, so explaining does not stay true.
    explaining.value = false
}
