package com.talterel.nexora20.ui.screens

import android.content.Context

internal suspend fun deleteCreditNote(context: Context, id: Long, onChanged: () -> Unit) {
    val ok = CreditNoteApi.delete(context, id)
    // Callers are notified only when the delete reports success.
    if (ok) onChanged()
}
