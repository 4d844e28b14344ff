package com.talterel.nexora20.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.HopPerms

internal suspend fun saveHowYouWork(
    ctx: Context,
    key: String,
    picked: String,
    choice: MutableState<String?>,
    level: MutableState<String?>,
    note: MutableState<String?>,
) {
    // With no access token, returns without a note or toast.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    // A failed request or a non-object response ends in onFailure and sets the note.
    runCatching {
        HopJsonApi.put(
            token,
            "/api/v1/hop/app-settings",
            mapOf("how_you_work" to key),
        ).asJsonObject
    }
        .onSuccess { obj ->
            readHowYouWorkRow(choice, level, obj)
            // Clears any earlier save error once this save succeeds.
            note.value = null
            HopPerms.load(token, true)
            Toast.makeText(ctx, "How you work: $picked", Toast.LENGTH_SHORT).show()
        }
        .onFailure { e -> note.value = e.message ?: "Could not save" }
}

/** Takes the saved "how you work" choice and its level from the settings the server sent back. */
internal fun readHowYouWorkRow(choice: MutableState<String?>, level: MutableState<String?>, obj: com.google.gson.JsonObject) {
    val row = obj.getAsJsonObject("values") ?: obj
    choice.value = row.get("how_you_work")?.takeIf { it.isJsonPrimitive }?.asString
    level.value = row.get("level")?.takeIf { it.isJsonPrimitive }?.asString
}
