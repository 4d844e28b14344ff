package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/**
 * Raises a Purchase Order (txn type 66) to the vendor from the forecast's suggested order lines,
 * then opens the created party transaction.
 */
internal suspend fun submitForecastAsPurchaseOrder(
    pr: JsonObject?,
    token: String,
    items: List<JsonObject>,
    onOpenBill: (Long) -> Unit,
    confirm: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        // A null pr throws here and, like any request error, ends up in err.
        val prId = pr!!.get("id").asLong
        // Each forecast line's id is sent as the product_id of the purchase line.
        val lines = items.map {
            // Rate is per unit: order_value 500.0 over order_qty 4 gives 125.0. A zero qty sends
            // 0.0 instead of an infinite or NaN rate.
            mapOf(
                "item_name" to s(it, "item"),
                "product_id" to it.get("id").asLong,
                "qty" to i(it, "order_qty"),
                "rate" to if (i(it, "order_qty") > 0) d(it, "order_value") / i(it, "order_qty") else 0.0,
            )
        }
        val body = mapOf(
            "txn_type" to 66, "party_type" to "vendor", "vendor_id" to prId, "party_id" to prId,
            "txn_date" to java.time.LocalDate.now().toString(),
            "txn_label" to "Purchase Order", "notes" to "Made from the NEXORA forecast", "lines" to lines,
        )
        HopJsonApi.post(token, "/api/v1/hop/party-transactions", body).asJsonObject
    }.onSuccess { res ->
        confirm.value = false; res.get("party_txn_id")?.let { onOpenBill(it.asLong) }
    }.onFailure { err.value = it.message }
    // busy clears whether the post succeeded or failed.
    busy.value = false
}
