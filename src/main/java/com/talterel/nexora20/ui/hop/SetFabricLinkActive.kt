package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Turn the fabric link on or off, then refresh. */
suspend fun setFabricLinkActive(
    token: String,
    on: Boolean,
    savedText: String,
    msg: MutableState<String>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    // Same endpoint as linkFabric, but with an "active" flag; success does not clear err.
    runCatching { HopJsonApi.put(token, "/api/v1/hop/fabrics/link", mapOf("active" to on)) }
        .onSuccess { msg.value = savedText; reload.intValue++ }
        .onFailure { err.value = it.message }
}
