package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun saveHandStock(
    token: String,
    card: JsonObject,
    sign: Int,
    qty: MutableState<String>,
    opening: MutableState<Boolean>,
    vid: MutableState<Int?>,
    reason: MutableState<String>,
    onSaved: (JsonObject) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // An empty or unparsable quantity becomes 0.0 instead of failing. The sign sets the
        // direction, so sign -1 with "2.5" sends -2.5.
        val q = qty.value.toDoubleOrNull() ?: 0.0
        val body = mapOf(
            "qty" to (sign * q),
            // Opening stock is not tied to a vendor.
            "vendor_id" to if (opening.value) null else vid.value,
            "opening" to opening.value,
            "reason" to reason.value.trim(),
        )
        HopJsonApi.post(token, "/api/v1/hop/dist/items/${i(card, "id")}/stock", body).asJsonObject
    }.onSuccess {
        onSaved(it)
    }.onFailure {
        err.value = it.message
    }
    // Cleared after both success and failure.
    busy.value = false
}
