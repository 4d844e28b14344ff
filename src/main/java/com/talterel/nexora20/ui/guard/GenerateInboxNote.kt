package com.talterel.nexora20.ui.guard

import androidx.compose.runtime.MutableState

internal suspend fun generateInboxNote(
    token: String,
    business: String,
    note: MutableState<String?>,
    noteBusy: MutableState<Boolean>,
) {
    // Errors become the note text, so noteBusy is always cleared afterwards.
    note.value = runCatching { GuardApi.digest(token, business) }.getOrElse {
        it.message ?: "AI note failed"
    }
    noteBusy.value = false
}
