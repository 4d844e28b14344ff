package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.HopJsonApi

suspend fun loadUnusedPayments(
    tok: String?,
    billId: Long,
    due: MutableState<Double>,
    pays: MutableState<List<JsonObject>>,
    err: MutableState<String?>,
) {
    val t = tok ?: ""
    runCatching {
        HopJsonApi.get(
            t,
            "/api/v1/hop/party-transactions/$billId/unused-payments",
        ).asJsonObject
    }.onSuccess { jo ->
        due.value = jo["bill_due"]?.asDouble ?: 0.0
        pays.value =
            jo.getAsJsonArray("payments")?.mapNotNull {
                if (it.isJsonObject) it.asJsonObject else null
            }.orEmpty()
    }.onFailure {
        // On failure, due keeps its previous value and only the list is cleared.
        err.value = it.message
        pays.value = emptyList()
    }
}
