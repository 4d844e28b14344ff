package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun verifyEmailCode(
    ctx: Context,
    email: String,
    codeState: MutableState<String>,
    onDone: () -> Unit,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Without a token this returns early after clearing busy and showing a sign-in message.
    val t = emailCodeDialogTok(ctx, msg, busy) ?: return
    runCatching {
        HopJsonApi.post(
            t,
            "/api/v1/me/email/verify",
            mapOf("email" to email, "code" to codeState.value),
        )
    }.onSuccess {
        // Only a successful post runs onDone; msg keeps its earlier text.
        onDone()
    }.onFailure { ex ->
        msg.value = ex.message
    }
    busy.value = false
}
