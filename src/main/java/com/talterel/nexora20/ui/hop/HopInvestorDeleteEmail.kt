package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.CoroutineScope

internal class HopInvestorDeleteEmail(
    private val ctx: Context,
    private val e: JsonObject,
    private val reload: MutableIntState,
    private val err: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // With no access token, this returns silently, so there is neither a request nor an error.
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        runCatching {
            // The email value is placed into the path unencoded. Success increments reload, and
            // failure stores the message.
            HopJsonApi.delete(tok, "/api/v1/ask-nexora/brief/emails/${ws(e, "email")}")
        }
            .onSuccess { reload.intValue = reload.intValue + 1 }
            .onFailure { err.value = it.message }
    }
}
