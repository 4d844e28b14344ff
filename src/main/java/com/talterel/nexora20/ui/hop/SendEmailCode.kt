package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendEmailCode(
    ctx: Context,
    email: String,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Without a token this returns early after clearing busy and showing a sign-in message.
    val t = emailCodeDialogTok(ctx, msg, busy) ?: return
    // A failure shows its exception message, or null if it has none; success shows the fixed text.
    msg.value = runCatching {
        HopJsonApi.post(t, "/api/v1/me/email/send-code", mapOf("email" to email))
        "Code sent — check your email (and Spam)."
    }.let { r -> r.exceptionOrNull()?.message ?: r.getOrNull() }
    busy.value = false
}
