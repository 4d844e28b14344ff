package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Delete the selected notes in one call and toast how many were deleted and how many were kept. */
suspend fun bulkDeleteHopNotes(
    token: String,
    picked: MutableState<Set<Long>>,
    ctx: Context,
    selecting: MutableState<Boolean>,
    reload: MutableIntState,
    err: MutableState<String?>,
) {
    runCatching {
        val ids = picked.value.toList()
        HopJsonApi.post(token, "/api/v1/hop/notes/bulk-delete", mapOf("ids" to ids)).asJsonObject
    }.onSuccess { r ->
        val deleted = r.get("deleted")?.asInt ?: 0
        // Absent counts fall back to 0, so the toast still shows; the kept part appears only when
        // skipped > 0.
        val skipped = r.get("skipped_not_checked")?.asInt ?: 0
        Toast.makeText(ctx, "✓ Deleted $deleted" + if (skipped > 0) " · $skipped kept (waiting for ✓✓)" else "", Toast.LENGTH_LONG).show()
        // The selection is cleared only on success, so after a failure the same notes stay picked.
        picked.value = emptySet(); selecting.value = false; reload.intValue++
    }.onFailure { err.value = it.message }
}
