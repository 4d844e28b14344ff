package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Runs the SO check first and shows any warnings instead of saving; once warnings have been shown (checks set), saves directly. */
internal suspend fun checkAndSaveSo(
    checks: MutableState<List<String>?>,
    token: String,
    body: Map<String, Any?>,
    busy: MutableState<String?>,
    onDone: () -> Unit,
    err: MutableState<String?>
) {
    // A null list means no warnings have been shown yet, so the check still has to run.
    if (checks.value == null) {
        // A failed check call, or a missing or non-array "warnings" field, counts as no warnings,
        // so the save goes ahead.
        val w = runCatching {
            val r = HopJsonApi.post(token, "/api/v1/hop/dist/check-so", body)
            r.asJsonObject.get("warnings")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
        }.getOrNull() ?: emptyList()
        // Returns without saving; the next call finds checks set and saves directly.
        if (w.isNotEmpty()) { checks.value = w; busy.value = null; return }
    }
    runCatching { HopJsonApi.post(token, "/api/v1/hop/dist/so", body) }.onSuccess { onDone() }.onFailure { err.value = it.message }
    busy.value = null
}
