package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun saveCompanyTerms(
    token: String,
    c: JsonObject,
    terms: MutableState<String>,
    credit: MutableState<String>,
    lead: MutableState<String>,
    note: MutableState<String>,
    onDone: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
): Unit {
    runCatching {
        // Blank credit or lead days are sent as null rather than as an empty string.
        HopJsonApi.post(token, "/api/v1/hop/dist/companies/" + i(c, "id"), mapOf(
        "payment_terms" to terms.value,
        "credit_days" to credit.value.ifBlank { null },
        "lead_time_days" to lead.value.ifBlank { null },
        "terms_note" to note.value
      ))
    }.onSuccess { onDone() }.onFailure { e -> err.value = e.message }
    // Cleared after both success and failure, so the form is unlocked either way.
    busy.value = false
}
