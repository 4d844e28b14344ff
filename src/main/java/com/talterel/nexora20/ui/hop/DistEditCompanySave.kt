package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun saveDistEditCompany(
    token: String,
    vendorId: Int,
    f: SnapshotStateMap<String, String>,
    contacts: SnapshotStateList<Map<String, String>>,
    onSaved: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Values are trimmed before sending. A field keyed "contacts" would be overwritten, since
        // the right-hand map wins in Kotlin's map plus.
        val body: Map<String, Any?> = (f.mapValues { it.value.trim() } as Map<String, Any?>) + mapOf("contacts" to contacts.toList())
        HopJsonApi.post(token, "/api/v1/hop/dist/companies/$vendorId/details", body)
    }.onSuccess {
        onSaved()
    }.onFailure {
        err.value = it.message
    }
    busy.value = false
}
