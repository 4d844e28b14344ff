package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/** Links bill [b] to sales order [so]; closes the link picker and reloads, or reports the error. */
internal suspend fun linkSalesOrderBill(token: String, so: JsonObject, b: JsonObject,
    linkFor: androidx.compose.runtime.MutableState<JsonObject?>,
    reload: androidx.compose.runtime.MutableIntState,
    err: androidx.compose.runtime.MutableState<String?>) {
    // The picker closes on failure too, but reload is bumped only on success, so the list
    // refetches only after a link was made.
    runCatching { HopJsonApi.post(token, "/api/v1/hop/dist/so/${so.get("id").asLong}/bills",
        mapOf("bill_txn_id" to b.get("id").asLong)) }
        .onSuccess { linkFor.value = null; reload.intValue = reload.intValue + 1 }
        .onFailure { err.value = it.message; linkFor.value = null }
}
