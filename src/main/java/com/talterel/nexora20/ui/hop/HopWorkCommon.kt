package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonObject

private suspend fun postDraftWindow(
    d: JsonObject, money: Boolean, token: String, key: String, path: String,
    acc: MutableState<Long>, onDone: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        // Converted to a plain map so the payment account can be added; Gson reads JSON numbers
        // here as Double.
        val raw: Map<*, *> = Gson().fromJson(d, Map::class.java)
        val m = raw.mapKeys { it.key.toString() }.toMutableMap()
        if (money) m["payment_account_id"] = acc.value
        val res = HopJsonApi.post(token, "/api/v1/hop/party-transactions", m)
        val obj = res.asJsonObject!!
        // Falls back to "id" when the response lacks party_txn_id.
        val tid = wl(obj, "party_txn_id") ?: wl(obj, "id")
        // Link the created transaction back to the draft's follow-up endpoint
        when (key) {
            "refund_pay" ->
                HopJsonApi.post(token, path.replace("/refund_pay", "/refund_settle"), mapOf("payment_txn_id" to tid))
            "po_draft" ->
                HopJsonApi.post(token, path.replace("/po_draft", "/po_link"), mapOf("po_txn_id" to tid))
            "bill_draft" ->
                HopJsonApi.post(token, path.replace("/bill_draft", "/bill_link"), mapOf("bill_txn_id" to tid))
            "release" ->
                HopJsonApi.post(token, path.replace("/release", "/settle"), mapOf("payment_txn_id" to tid))
            else -> Unit
        }
    }.onSuccess { onDone() }.onFailure { err.value = it.message }
    // Cleared after success or failure; onDone runs only when the create and any follow-up link
    // both succeed.
    busy.value = false
}
