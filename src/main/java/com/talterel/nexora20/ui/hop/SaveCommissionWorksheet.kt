package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Persist the commission worksheet fields for a party transaction. */
internal suspend fun saveCommissionWorksheet(
    token: String, partyTxnId: Long,
    agent: MutableState<String>, cPct: MutableState<String>,
    tPct: MutableState<String>, paid: MutableState<Boolean>,
    paidOn: MutableState<String>, notes: MutableState<String>, remember4Party: MutableState<Boolean>,
    onSaved: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>
) {
    runCatching {
        // Blank or unparseable percentages are sent as 0.0, so "12.5x" becomes 0.0. paid_on is
        // sent only when marked paid, otherwise null.
        HopJsonApi.post(token, "/api/v1/hop/commission/worksheet", mapOf(
            "party_txn_id" to partyTxnId,
            "agent_name" to agent.value.trim(),
            "commission_pct" to (cPct.value.toDoubleOrNull() ?: 0.0),
            "tds_pct" to (tPct.value.toDoubleOrNull() ?: 0.0),
            "payment_status" to (if (paid.value) "paid" else "unpaid"),
            "paid_on" to (if (paid.value) paidOn.value else null),
            "notes" to notes.value.trim(),
            "remember_for_party" to remember4Party.value
        ))
    }.onSuccess { onSaved() }.onFailure { err.value = it.message }
    // Cleared after success or failure, so the form unlocks even when the post throws.
    busy.value = false
}
