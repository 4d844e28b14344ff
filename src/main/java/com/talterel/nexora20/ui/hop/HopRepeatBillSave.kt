package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement

// Updates the existing rule when one is given, otherwise creates a new one for the transaction.
suspend fun hopRepeatBillSave(rule: JsonElement?, tok: String, partyTxnId: Long?, every: MutableState<String>, n: MutableState<String>, first: MutableState<String>, end: MutableState<String>, ctx: Context, onSaved: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching {
        if (rule != null) {
            // Only the part of the id before any dot goes into the path, so "42.0" becomes "42".
            val base = s(rule, "id").substringBefore(".")
            // A non-numeric or blank count sends interval 1. Blank dates are sent as null.
            val bodyU = mapOf(
                "every" to every.value,
                "interval" to (n.value.toIntOrNull() ?: 1),
                "next_date" to first.value.ifBlank { null },
                "end_date" to end.value.ifBlank { null }
            )
            HopJsonApi.patch(tok, "/api/v1/hop/recurring/$base", bodyU)
        } else {
            // A new rule carries the transaction id and start_date, where an update sends
            // next_date instead.
            val body = mapOf(
                "txn_id" to partyTxnId,
                "every" to every.value,
                "interval" to (n.value.toIntOrNull() ?: 1),
                "start_date" to first.value.ifBlank { null },
                "end_date" to end.value.ifBlank { null }
            )
            HopJsonApi.post(tok, "/api/v1/hop/recurring", body)
        }
    }.onSuccess { toast(ctx, "✓ Repeat bill saved"); onSaved() }.onFailure { err.value = it.message }
    // Runs after success and after failure, since runCatching catches the error.
    busy.value = false
}
