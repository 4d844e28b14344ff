package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.CoroutineScope

internal class HopInvestorResendEmail(
    private val ctx: Context,
    private val e: JsonObject,
    private val reload: MutableIntState,
    private val err: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without an access token, this returns quietly: no request is sent and no error is shown.
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        runCatching {
            // On success the reload counter goes up so observers refetch. On failure the exception
            // message is shown, and it may be null.
            HopJsonApi.post(
                tok,
                "/api/v1/ask-nexora/brief/emails/${ws(e, "email")}/resend",
                emptyMap(),
            )
        }
            .onSuccess { reload.intValue = reload.intValue + 1 }
            .onFailure { err.value = it.message }
    }
}
