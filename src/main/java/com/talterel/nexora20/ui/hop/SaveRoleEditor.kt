package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun saveRoleEditor(
    old: String?,
    name: MutableState<String>,
    cur: MutableState<Map<String, String>>,
    note: MutableState<String>,
    token: String,
    onSaved: () -> Unit,
    err: MutableState<String?>,
) {
    val body = buildMap<String, Any> {
        put("name", name.value.trim())
        put("areas", cur.value)
        // Blank notes are left out of the body rather than sent empty.
        if (note.value.isNotBlank()) put("note", note.value.trim())
        if (old != null) put("old_name", old)
    }
    runCatching {
        // Null old means a new role, so POST; otherwise PUT, carrying old_name.
        if (old == null) HopJsonApi.post(token, "/api/v1/hop/staff-permissions/roles", body)
        else HopJsonApi.put(token, "/api/v1/hop/staff-permissions/roles", body)
    }.onSuccess { onSaved() }.onFailure { err.value = it.message }
}
