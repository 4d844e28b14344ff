package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Delete a commission entry, close its detail view and trigger a reload. */
internal suspend fun deleteCommissionEntry(
    token: String, id: Long?,
    viewing: MutableState<JsonObject?>, reload: MutableIntState, err: MutableState<String?>
) {
    // Success closes the detail view and bumps the reload counter. Failure leaves both unchanged
    // and only records the message.
    runCatching { HopJsonApi.delete(token, "/api/v1/hop/commission/entries/$id") }
        .onSuccess { viewing.value = null; reload.intValue++ }
        .onFailure { err.value = it.message }
}
