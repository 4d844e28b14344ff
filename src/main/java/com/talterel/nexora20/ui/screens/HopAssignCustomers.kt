package com.talterel.nexora20.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun hopAssignCustomers(
    ctx: Context,
    ids: Set<Long>,
    uid: Long,
    name: String,
    selection: Set<Long>?,
    onSelection: (Set<Long>?) -> Unit,
    boardTick: MutableState<Int>,
    assignMsg: MutableState<String>
) {
    // Without an access token nothing is sent, no toast appears and assignMsg stays unchanged.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val r = runCatching {
        HopJsonApi.post(
            token,
            "/api/v1/hop/customers/assign",
            mapOf("customer_ids" to ids.toList(), "user_id" to uid)
        ).asJsonObject
    }
    r.onSuccess { o ->
        val n = o.get("assigned")?.takeIf { it.isJsonPrimitive }?.asInt ?: ids.size
        Toast.makeText(ctx, "$n assigned to $name", Toast.LENGTH_SHORT).show()
        // Leaves selection mode only if it was active.
        if (selection != null) onSelection(null)
        boardTick.value++
    }
    // Failures land in assignMsg rather than a toast.
    r.onFailure { assignMsg.value = it.message ?: "Could not assign" }
}
