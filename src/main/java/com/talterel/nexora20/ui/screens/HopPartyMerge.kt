package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun mergeHopParties(
    ctx: Context,
    keepKind: String,
    keep: Customer,
    p: JsonObject,
    onDone: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // A missing token becomes an empty string, and the request is still sent.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
    // A missing party_type or id field in p also fails inside here and ends up in err.
    runCatching {
        HopJsonApi.post(
            token,
            "/api/v1/hop/parties/merge",
            mapOf(
                "keep" to mapOf("party_type" to keepKind, "party_id" to keep.id),
                "drop" to mapOf("party_type" to p.get("party_type").asString, "party_id" to p.get("id").asLong)
            )
        )
    }.onSuccess { onDone() }.onFailure { err.value = it.message }
    // Cleared after both outcomes, but only after onDone has already run on success.
    busy.value = false
}
