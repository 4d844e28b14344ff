package com.talterel.nexora20.ui.hop

import android.content.Context

/** Runs the request for one ticket through call(); any failure is shown inline, success reloads. */
suspend fun completeTicketAction(
    ctx: Context,
    onChanged: () -> Unit,
    id: Long,
    n: String,
    err: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // call() yields null on success or an error text, which is shown inline.
    err.value = call(ctx, ticketRequest(id, n))
    // Busy is cleared on success and failure alike, before onChanged runs.
    busy.value = false
    if (err.value == null) onChanged()
}
