package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Leaves partBilling unchanged when the preview, header id, transaction type or token is missing.
 * Otherwise it always assigns it, using null on any request or parse failure.
 */
suspend fun loadPartBilling(
    preview: DocPreview?,
    pbCtx: Context,
    partBilling: MutableState<JsonObject?>,
) {
    val p = preview ?: return
    val id = p.header?.id ?: return
    // Part billing is only loaded for these transaction types.
    if (p.header?.txnType !in listOf(27, 30, 65, 66, 82, 83)) return
    val tok = NexoraAppGraph.tokenManager(pbCtx).peekAccessToken() ?: return
    val r =
        runCatching {
            val body =
                HopJsonApi.get(
                    tok,
                    "/api/v1/hop/party-transactions/$id/links",
                ).asJsonObject
            // A missing or non-object "part_billing" gives null instead of throwing.
            body["part_billing"]?.let { if (it.isJsonObject) it.asJsonObject else null }
        }
    partBilling.value = r.getOrNull()
}
