package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

// Sends the current area selection to the backend check endpoint and shows its
// summary followed by one line per warning.
internal suspend fun checkRoleEditorAreas(
    token: String,
    cur: MutableState<Map<String, String>>,
    check: MutableState<String>,
    err: MutableState<String?>,
) {
    // A failed request or non-object reply sets err and leaves the previous check text in place.
    runCatching {
        HopJsonApi.post(
            token,
            "/api/v1/hop/staff-permissions/check",
            mapOf("areas" to cur.value),
        ).asJsonObject
    }.onSuccess { res ->
        check.value =
            res.get("summary").asString +
                res.getAsJsonArray("warnings").joinToString("") { "\n⚠ ${it.asString}" }
    }.onFailure { err.value = it.message }
}
