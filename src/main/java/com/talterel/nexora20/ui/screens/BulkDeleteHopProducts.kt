package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun bulkDeleteHopProducts(
    ctx: Context,
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    bulkMsg: MutableState<String?>,
    picked: MutableState<Set<Long>>,
    selecting: MutableState<Boolean>,
) {
    busy.value = true
    bulkMsg.value = null
    try {
        // A missing token surfaces as the bulk message instead of a request.
        val t = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
            ?: throw Exception("Please sign in again")
        val body = mapOf("ids" to picked.value.toList())
        val r = HopJsonApi.post(t, "/api/v1/hop/products/bulk-delete", body)
        // Fall back to the selection size when the response carries no usable count
        val d = runCatching { r.asJsonObject.get("deleted").asInt }.getOrElse { picked.value.size }
        bulkMsg.value = "$d item(s) moved to the Recycle bin"
        // Selection is cleared only after the post succeeds, so a failed delete keeps the picked
        // ids for a retry.
        picked.value = emptySet()
        selecting.value = false
        viewModel.fetchHopProducts(false)
    } catch (e: Exception) {
        bulkMsg.value = e.message ?: "Could not delete"
    } finally {
        busy.value = false
    }
}
