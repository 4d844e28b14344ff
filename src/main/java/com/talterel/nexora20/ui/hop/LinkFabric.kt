package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Send an empty request to the fabric link endpoint, then refresh. */
suspend fun linkFabric(
    token: String,
    savedText: String,
    msg: MutableState<String>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    // The body is an empty map; a failure leaves msg unchanged and only sets err.
    runCatching { HopJsonApi.put(token, "/api/v1/hop/fabrics/link", emptyMap<String, Any?>()) }
        .onSuccess { msg.value = savedText; reload.intValue++ }
        .onFailure { err.value = it.message }
}
