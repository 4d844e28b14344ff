package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun saveHopProfile(
    token: String,
    body: Map<String, Any>,
    savedWord: String,
    msg: MutableState<String?>,
    reload: MutableIntState,
    busy: MutableState<Boolean>,
) {
    runCatching {
        HopJsonApi.put(token, "/api/v1/me/profile", body)
    }.onSuccess {
        msg.value = savedWord
        // Incrementing changes the state value so readers of reload see a new number, e.g. 3 to 4.
        reload.intValue = reload.intValue + 1
    }.onFailure { ex ->
        msg.value = ex.message
    }
    // Cleared after success and failure alike.
    busy.value = false
}
