package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Counts how many of the selected parties are in use and how many party transactions they have,
 * then publishes both totals.
 */
internal suspend fun runPartyUsageCleanup(
    partyCtx: Context,
    partyInUse: MutableState<Pair<Int, Int>?>,
    askPartyDel: MutableState<Boolean>,
    partySel: MutableState<Set<Long>?>,
) {
    // Cleared first so no stale totals show while counting or after an early return.
    partyInUse.value = null
    if (!askPartyDel.value) return
    val tok = NexoraAppGraph.tokenManager(partyCtx).peekAccessToken() ?: return
    var inUse = 0
    var billTotal = 0
    // At most 60 parties are checked; a null selection publishes 0 to 0.
    for (id in (partySel.value ?: emptySet<Long>()).take(60)) {
        // A failed lookup skips that party instead of aborting the count.
        runCatching {
            // Negative ids are vendors, the rest are customers.
            val path = if (id < 0) "/api/v1/hop/vendors/${-id}/usage" else "/api/v1/hop/customers/$id/usage"
            val u = HopJsonApi.get(tok, path).asJsonObject
            if (u.get("in_use")?.asBoolean == true) inUse++
            billTotal += u.getAsJsonObject("counts")?.get("party_transactions")?.asInt ?: 0
        }
    }
    partyInUse.value = inUse to billTotal
}
