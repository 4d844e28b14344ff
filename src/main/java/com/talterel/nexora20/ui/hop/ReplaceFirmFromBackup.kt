package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

// Replace this firm's data with a backup's contents; the request carries the user's password.
internal suspend fun replaceFirmFromBackup(
    name: String,
    password: MutableState<String>,
    token: String,
    msg: MutableState<String?>,
    reload: MutableState<Int>,
    busy: MutableState<Boolean>,
    replaceOf: MutableState<String?>,
) {
    runCatching {
        val body = JsonObject().apply {
            addProperty("mode", "replace")
            addProperty("password", password.value)
        }
        serverBackupsCall(token, "POST", "/api/v1/hop/backups/$name/restore", body)
    }.onSuccess {
        msg.value = "Done — this firm is back to the backup. Your earlier data is saved as “Before replace”."
        // Incremented only on success, since only then has this firm's data changed.
        reload.value++
    }.onFailure { e ->
        msg.value = e.message
    }
    // Cleared whatever the outcome, so the typed password does not stay in state after the
    // attempt.
    password.value = ""
    busy.value = false
    replaceOf.value = null
}
