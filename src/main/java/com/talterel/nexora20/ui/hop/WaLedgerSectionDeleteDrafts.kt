package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun deleteWaLedgerDrafts(
    ctx: Context,
    scope: CoroutineScope,
    err: MutableState<String?>,
) {
    runCatching {
        val token = tokenFrom(ctx)
        HopJsonApi.post(token, "/api/v1/hop/wa/drafts/delete", mapOf("all" to true))
    }.onFailure { e ->
        err.value = e.message ?: e.toString()
        return
    }
    // The reload runs only after the delete call succeeds; a failure is reported through err.
    WaLedgerSectionLoad(scope, ctx, err)
}
