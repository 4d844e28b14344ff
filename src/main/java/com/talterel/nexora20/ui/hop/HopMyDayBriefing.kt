package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

// Sends a WhatsApp reminder; marks it as noted only when the request succeeds.
suspend fun sendWhatsAppReminder(tok: String, id: Long?, noted: MutableState<Boolean>) {
    // Any failure is swallowed, so noted keeps its old value and no error is reported.
    runCatching { HopJsonApi.post(tok, "/api/v1/hop/reminders/$id/whatsapp", emptyMap()) }
        .onSuccess { noted.value = true }
}

// Fetches the briefing explanation; on success starts a 30-step wait, on failure records the message.
suspend fun explainBriefing(
    tok: String,
    explain: MutableState<JsonObject?>,
    waitLeft: MutableState<Int>,
    err: MutableState<String?>,
    explaining: MutableState<Boolean>
) {
    runCatching { HopJsonApi.post(tok, "/api/v1/hop/engage/explain", emptyMap()).asJsonObject }
        .onSuccess { explain.value = it; waitLeft.value = 30 }
        .onFailure { err.value = it.message }
    // This runs after either outcome, so the explaining flag clears on success and on failure.
    explaining.value = false
}
