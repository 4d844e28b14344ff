package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitGrievanceTicket(
    ctx: Context,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    id: Long,
    status: MutableState<String>,
    priority: MutableState<String>,
    reply: MutableState<String>,
    shippedNote: MutableState<String>,
    fixedIn: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    err.value = call(ctx) { tok -> submitGrievanceTicketReply(tok, id, status, priority, reply, shippedNote, fixedIn) }
    busy.value = false
    // onChanged runs before onClose, and neither runs when call returns an error, so the fields
    // keep their values.
    if (err.value == null) {
        onChanged()
        onClose()
    }
}
