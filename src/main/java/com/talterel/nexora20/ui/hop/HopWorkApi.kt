package com.talterel.nexora20.ui.hop

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Turns the document drafts that Work actions return into real documents. */
object HopWorkApi {
    /**
     * Saves payment draft [d] as a payment voucher paid from account [acc], then links it back to
     * the record through the action's settle call ([key] "release" / "refund_pay").
     */
    suspend fun draftPaymentFromSuggestion(token: String, d: JsonObject, key: String, acc: Long?): JsonElement {
        val body = JsonObject()
        d.entrySet().forEach { (k, v) -> body.add(k, v) }
        body.addProperty("payment_account_id", acc)
        body.addProperty("source_action", key)
        return HopJsonApi.post(token, "/api/v1/hop/party-transactions", body)
    }

    /** Asks the record's action at [path] to create its document ([key] names the action). */
    suspend fun draftCreate(token: String, path: String, key: String): JsonElement =
        HopJsonApi.post(token, path, mapOf("create" to true, "action" to key))
}
