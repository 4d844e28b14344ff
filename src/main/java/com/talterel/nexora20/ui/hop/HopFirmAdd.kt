package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private suspend fun addFirm(
    token: String,
    name: MutableState<String>,
    gstin: MutableState<String>,
    adding: MutableState<Boolean>,
    reload: MutableState<Int>,
    err: MutableState<String?>
) {
    runCatching {
        hopPostJson(token, "/api/v1/hop/firms", JsonObject().apply {
            // Name and GSTIN are sent trimmed; the form fields keep the text as typed.
            addProperty("name", name.value.trim())
            addProperty("gstin", gstin.value.trim())
        })
    }.onSuccess {
        // The form closes only on success; on failure it stays open with the message.
        adding.value = false
        reload.value++
    }.onFailure { err.value = it.message }
}
