package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.google.gson.JsonElement
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun cancelPartyTransaction(
    context: Context,
    deleteId: Long,
    cancelReason: MutableState<String>,
    docPreview: State<DocPreview?>,
): JsonElement {
    // With no stored token this throws instead of returning a result.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
        ?: throw Exception("Log in again")
    // The reason is sent trimmed. expected_revision is null when no preview or header is loaded.
    return HopJsonApi.post(
        token,
        "/api/v1/hop/party-transactions/$deleteId/cancel",
        mapOf(
            "reason" to cancelReason.value.trim(),
            "expected_revision" to docPreview.value?.header?.revision
        )
    )
}
