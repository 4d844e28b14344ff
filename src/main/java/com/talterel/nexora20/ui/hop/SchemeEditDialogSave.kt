package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/**
 * Posts body to company vid's schemes; a failure's message goes into err.
 */
internal suspend fun schemeEditDialogSave(
    token: String, vid: Int, body: Map<String, Any?>, onSaved: () -> Unit,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching { HopJsonApi.post(token, "/api/v1/hop/dist/companies/$vid/schemes", body) }
        .onSuccess { onSaved() }
        .onFailure { err.value = it.message }
    busy.value = false
}
