package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun createHopClaim(
    token: String,
    pickDay: MutableState<String>,
    picking: MutableState<Boolean>,
    open: MutableState<Long?>,
    reload: MutableState<Int>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        // Each call sends a fresh operation key, so every invocation is a separate claim request.
        val body = mapOf("date" to pickDay.value, "operation_key" to UUID.randomUUID().toString())
        HopJsonApi.post(token, "/api/v1/hop/front/claims", body).asJsonObject
    }.onSuccess {
        picking.value = false
        open.value = it.wl("id")
        reload.value = reload.value + 1
    }.onFailure { err.value = it.message }
    // Runs after both outcomes, so busy clears even when the post fails.
    busy.value = false
}
