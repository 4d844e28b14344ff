package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.hopSendJson

private suspend fun changeTeamRole(
    token: String,
    id: String,
    role: String,
    msg: MutableState<String>,
    err: MutableState<String?>,
    reload: MutableState<Int>,
) {
    runCatching {
        hopSendJson(
            token,
            "PUT",
            "/api/v1/workspace/users/$id/role",
            JsonObject().apply { addProperty("role", role) },
        )
    }.onSuccess {
        msg.value = "Now uses ${ROLE_UI[role]}"
        err.value = null
        // The error is cleared and the counter bumped only on success, so observers reload after a
        // role actually changed.
        reload.value = reload.value + 1
    }.onFailure { e ->
        err.value = e.message
    }
}
