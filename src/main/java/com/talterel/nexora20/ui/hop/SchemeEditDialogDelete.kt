package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

// Remove a saved scheme.
internal suspend fun schemeEditDialogDelete(
    token: String, id: Int?, onDeleted: () -> Unit,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching { HopJsonApi.delete(token, "/api/v1/hop/dist/schemes/$id") }
        .onSuccess { onDeleted() }
        .onFailure { err.value = it.message }
    // Cleared on success and failure alike, after onDeleted runs or err is set.
    busy.value = false
}
