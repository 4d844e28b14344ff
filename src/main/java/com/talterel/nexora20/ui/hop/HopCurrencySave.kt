package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Saves the edited currency code and rate, then closes the editor and triggers a reload. */
internal suspend fun saveHopCurrency(
    tok: String,
    code: MutableState<String>,
    rate: MutableState<String>,
    editing: MutableState<Pair<String, String>?>,
    reload: MutableState<Int>,
    err: MutableState<String?>
) {
    // Any failure thrown by the post is caught here and its message goes to err; the editor stays
    // open.
    runCatching {
        HopJsonApi.post(
            tok,
            "/api/v1/hop/currencies",
            mapOf("code" to code.value.trim(), "rate" to rate.value.toDoubleOrNull())
        )
    }.onSuccess {
        editing.value = null
        // Bumping the counter changes its value, so anything keyed on reload runs again.
        reload.value = reload.value + 1
    }.onFailure { err.value = it.message }
}
