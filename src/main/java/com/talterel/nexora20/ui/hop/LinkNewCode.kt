package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun linkNewCode(
    token: String,
    savedText: String,
    msg: MutableState<String?>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    // On success, msg is set and reload is bumped so its readers rerun; a failure only sets err.
    runCatching {
        HopJsonApi.put(token, "/api/v1/hop/fabrics/link", mapOf("new_code" to true))
    }.onSuccess { msg.value = savedText; reload.intValue++ }
        .onFailure { err.value = it.message }
}
