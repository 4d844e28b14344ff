package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject

object HopQaMarks {
    val screens = mutableStateOf<JsonObject?>(null)
    private var loaded = false

    /**
     * loaded is set only on success, so failed fetches retry next call; screens stays null unless
     * "show" is true.
     */
    suspend fun load(token: String) {
        if (loaded) return
        runCatching {
            HopJsonApi.get(token, "/api/v1/hop/qa-marks").asJsonObject
        }.onSuccess { body ->
            loaded = true
            screens.value = if (body.get("show")?.asBoolean == true) body.getAsJsonObject("screens") else null
        }
    }
}
