package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.UUID

/** Creates (with a fresh operation key) or updates (revision-guarded). */
internal suspend fun saveTaskForm(
    edit: Long?,
    start: JsonObject,
    titleState: MutableState<String>,
    kindState: MutableState<String>,
    priorityState: MutableState<String>,
    notesState: MutableState<String>,
    dueState: MutableState<String>,
    timeState: MutableState<String>,
    whoState: MutableState<Long?>,
    partyTypeState: MutableState<String?>,
    partyIdState: MutableState<Long?>,
    partyNameState: MutableState<String>,
    addressState: MutableState<String>,
    phoneState: MutableState<String>,
    whatState: MutableState<String>,
    itemState: MutableState<String>,
    expectedState: MutableState<String>,
    token: String, onSaved: () -> Unit,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    val body = buildMap<String, Any?> {
        put("title", titleState.value.trim())
        put("kind", kindState.value)
        put("priority", priorityState.value)
        put("notes", notesState.value.trim())
        // Blank date and time are sent as null rather than as empty strings.
        put("due_on", dueState.value.ifBlank { null })
        put("due_time", timeState.value.ifBlank { null })
        put("assigned_to", whoState.value)
        // The errand block is only sent for kinds in ERRANDS. Other kinds leave it out entirely.
        if (kindState.value in ERRANDS) put("errand", buildMap<String, Any?> {
            put("party_type", partyTypeState.value)
            put("party_id", partyIdState.value)
            put("party_name", partyNameState.value.trim())
            put("address", addressState.value.trim())
            put("phone", phoneState.value.trim())
            put("what", whatState.value.trim())
            put("item_kind", itemState.value)
            // Text that does not parse as a number, such as "12,50", is sent as null.
            put("expected_amount", expectedState.value.toDoubleOrNull())
        })
        // Each create call gets a new key. Updates instead send the revision from start, and send
        // it only when one is found.
        if (edit == null) put("operation_key", UUID.randomUUID().toString())
        else start.wl("revision")?.let { put("expected_revision", it) }
    }
    runCatching {
        if (edit == null) HopJsonApi.post(token, "/api/v1/hop/work/tasks", body)
        else HopJsonApi.patch(token, "/api/v1/hop/work/tasks/$edit", body)
    }.onSuccess { onSaved() }.onFailure { errState.value = it.message }
    // This is cleared on success and failure alike, after onSaved has run.
    busyState.value = false
}

/** Task kinds done outside at a party's place; they carry the errand block (party, address, phone). */
private val ERRANDS = setOf("delivery", "pickup", "collection", "visit")
