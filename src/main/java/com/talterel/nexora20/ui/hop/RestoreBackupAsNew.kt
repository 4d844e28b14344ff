package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

// Restore a server backup as a new company, named from the firm-name field.
internal suspend fun restoreBackupAsNew(
    name: String,
    firmName: MutableState<String>,
    token: String,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
    newOf: MutableState<String?>,
) {
    // Any thrown error from the call becomes msg text.
    runCatching {
        val body = JsonObject().apply {
            addProperty("mode", "new")
            addProperty("name", firmName.value.trim())
        }
        serverBackupsCall(token, "POST", "/api/v1/hop/backups/$name/restore", body)
    }.onSuccess { res ->
        msg.value = "“${res["name"].asString}” is ready — switch to it from the firm name in the menu."
    }.onFailure { e ->
        msg.value = e.message
    }
    // These run after success or failure alike, so busy is always cleared and newOf reset.
    busy.value = false
    newOf.value = null
}
