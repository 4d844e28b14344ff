package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private suspend fun loadHopWaReview(
    token: () -> String,
    rv: MutableState<JsonObject?>,
) {
    // Any failure, including a response that is not a JSON object, is dropped and rv keeps its
    // previous value.
    runCatching {
        HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject
    }
        .onSuccess { rv.value = it }
}
