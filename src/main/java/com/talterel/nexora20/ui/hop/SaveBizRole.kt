package com.talterel.nexora20.ui.hop

/** Create (old == null) or replace the named role, then call onSaved; a failure's message goes to errState. */
suspend fun saveBizRole(
    old: String?,
    nameState: androidx.compose.runtime.MutableState<String>,
    curState: androidx.compose.runtime.MutableState<Map<String, String>>,
    noteState: androidx.compose.runtime.MutableState<String>,
    token: String,
    onSaved: () -> Unit,
    errState: androidx.compose.runtime.MutableState<String?>,
) {
    val body = buildMap<String, Any> {
        put("name", nameState.value.trim())
        put("areas", curState.value)
        // A blank note is left out entirely rather than sent as an empty string.
        if (noteState.value.isNotBlank()) put("note", noteState.value.trim())
        // old_name is sent only when replacing, so the server knows which existing role the PUT
        // renames.
        if (old != null) put("old_name", old)
    }
    runCatching {
        if (old == null) HopJsonApi.post(token, "/api/v1/hop/staff-permissions/roles", body)
        else HopJsonApi.put(token, "/api/v1/hop/staff-permissions/roles", body)
    }.onSuccess { onSaved() }
     .onFailure { errState.value = it.message }
}
