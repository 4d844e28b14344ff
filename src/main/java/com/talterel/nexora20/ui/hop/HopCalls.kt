package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph

/** A short toast. */
internal fun toast(ctx: Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}

/**
 * Runs [block] with the signed-in access token. Returns null when it went through, else the text
 * to show ("Log in again" without a token).
 */
internal suspend fun call(ctx: Context, block: suspend (String) -> Any?): String? {
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return "Log in again"
    return runCatching { block(tok) }.exceptionOrNull()?.let { it.message ?: "Failed" }
}

/** The request that moves feedback ticket [id] by action [n] (e.g. "close", "reopen"). */
internal fun ticketRequest(id: Long, n: String): suspend (String) -> Any? =
    { t -> HopJsonApi.post(t, "/api/v1/hop/feedback/$id/$n", emptyMap()) }

/** The signed-in access token for the email-code dialog; null when signed out, after clearing [busy] and saying so in [msg]. */
internal fun emailCodeDialogTok(ctx: Context, msg: MutableState<String?>, busy: MutableState<Boolean>): String? =
    NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: run {
        msg.value = "Not signed in."
        busy.value = false
        null
    }
