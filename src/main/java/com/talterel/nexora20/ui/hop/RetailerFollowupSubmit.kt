package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class RetailerFollowupSubmit(
    private val token: String,
    private val pid: Int,
    private val modeState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val promiseState: MutableState<String>,
    private val promiseAmountState: MutableState<String>,
    private val detailsState: MutableState<JsonObject?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    // Posts the follow-up; on success stores the response and clears the inputs.
    suspend fun submit() {
        runCatching {
            // A blank or non-numeric amount is sent as 0.0; the note is trimmed, the date sent as
            // typed.
            HopJsonApi.post(
                token,
                "/api/v1/hop/dist/followups",
                mapOf(
                    "party_id" to pid,
                    "mode" to modeState.value,
                    "note" to noteState.value.trim(),
                    "promise_date" to promiseState.value,
                    "promise_amount" to (promiseAmountState.value.toDoubleOrNull() ?: 0.0),
                ),
            ).asJsonObject
        }.onSuccess { obj ->
            detailsState.value = obj
            // Only on success, so a failed post keeps the inputs for retry; mode is left as
            // chosen.
            noteState.value = ""
            promiseState.value = ""
            promiseAmountState.value = ""
        }.onFailure { errorState.value = it.message }
        // Reached after either outcome, so the busy flag is always cleared.
        busyState.value = false
    }
}
