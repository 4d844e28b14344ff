package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID

internal suspend fun saveRecord(kind: RKind, vals: SnapshotStateMap<String, String>, token: String,
                               onSaved: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>) {
    // Every call generates a new operation_key, so two saves never share one.
    val body = linkedMapOf<String, Any?>("operation_key" to UUID.randomUUID().toString())
    kind.form.forEach { f ->
        val v = (vals[f.key] ?: "").trim()
        // Blank fields are left out; an unparsable number stays as text, and an unparsable id
        // becomes null.
        if (v.isNotEmpty()) body[f.key] = when (f.type) {
            "num" -> v.toDoubleOrNull() ?: v
            "bool" -> v == "true"
            "customer", "person", "sale_bill", "purchase_bill", "enquiry" -> v.toLongOrNull()
            else -> v
        }
    }
    runCatching { HopJsonApi.post(token, kind.create!!, body) }
        .onSuccess { onSaved() }
        .onFailure { err.value = it.message }
    busy.value = false
}
