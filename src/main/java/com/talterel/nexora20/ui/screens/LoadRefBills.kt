package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.util.HopDocLayout
import java.text.NumberFormat
import java.util.Locale

/**
 * Loads the linked party's transactions (customer for txn type 21, else vendor) for the reference
 * bill list. The list is cleared first and left empty on failure.
 */
internal suspend fun loadRefBills(
    refPid: Long?,
    offCtx: Context,
    txnType: Int,
    refBills: MutableState<List<Pair<Long, String>>>
) {
    // Clearing before the early returns means a missing party or token leaves an empty list, not
    // the previous party's bills.
    refBills.value = emptyList()
    val pid = refPid ?: return
    val tok = NexoraAppGraph.tokenManager(offCtx).peekAccessToken() ?: return
    val ptype = if (txnType == 21) "customer" else "vendor"
    val billTypes = if (txnType == 21) 1 else 2
    // Both the fetch and the mapping of the array are wrapped, so a bad element shape fails silently.
    runCatching {
        HopJsonApi.get(
            tok,
            "/api/v1/hop/party-transactions?party_type=$ptype&party_id=$pid&txn_types=$billTypes"
        ).asJsonArray.mapNotNull { el ->
            val o = el.asJsonObject
            // Elements without an id are dropped; the other fields are optional and are left out
            // of the label when absent.
            val id = o.get("id")?.takeIf { !it.isJsonNull }?.asLong ?: return@mapNotNull null
            val no = o.get("txn_number")?.takeIf { !it.isJsonNull }?.asString
            val dt = o.get("txn_date")?.takeIf { !it.isJsonNull }?.asString?.take(10)
                ?.let { HopDocLayout.vyaparDate(it) }
            val du = o.get("total_amount")?.takeIf { !it.isJsonNull }?.asDouble
                ?.let { NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 2 }.format(it).let { v -> "₹$v" } }
            // Only present parts are joined, e.g. number, date and 123456.5 give "INV-7 · date ·
            // ₹1,23,456.5".
            id to listOf(no, dt, du).filterNotNull().joinToString(" · ")
        }
    }.onSuccess { refBills.value = it }
}
