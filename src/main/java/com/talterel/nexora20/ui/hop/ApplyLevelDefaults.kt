package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.util.HopSettingsSync

// Switches the app settings back to the level defaults and applies the returned values locally.
suspend fun applyLevelDefaults(
    token: String,
    context: Context,
    lvl: String,
    data: MutableState<JsonObject?>,
    err: MutableState<String?>,
) {
    // Only errors from the post reach onFailure and err; an exception thrown inside onSuccess
    // escapes to the caller.
    runCatching {
        HopJsonApi.post(
            token,
            "/api/v1/hop/app-settings/use-level-defaults",
            emptyMap(),
        )
    }.onSuccess {
        data.value = it.asJsonObject
        // The local settings are refreshed from the "values" object of the same response that was
        // stored above.
        HopSettingsSync.apply(it.asJsonObject.getAsJsonObject("values"))
        Toast.makeText(context, "Team rules follow $lvl again", Toast.LENGTH_SHORT).show()
    }.onFailure { err.value = it.message }
}
