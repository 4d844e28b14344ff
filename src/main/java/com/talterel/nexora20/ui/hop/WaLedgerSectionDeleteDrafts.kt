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
    }
    // The reload runs even when the delete call fails; that failure is dropped without a message.
    WaLedgerSectionLoad(scope, ctx, err)
}
