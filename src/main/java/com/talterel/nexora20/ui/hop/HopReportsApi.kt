package com.talterel.nexora20.ui.hop

import com.google.gson.JsonArray

/** The filters a report ran with; null ones are left out of the request. */
data class HopReportFilters(
    val fromDate: String?,
    val toDate: String?,
    val partyId: String?,
    val itemId: Long?,
)

/** The reports' AI calls. */
object HopReportsApi {
    /** The AI helper: [body] names the action; the reply is a list of `{text}` items. */
    suspend fun utilAi(token: String, body: Map<String, Any?>): JsonArray {
        val d = HopJsonApi.post(token, "/api/v1/hop/util/ai", body)
        return if (d.isJsonArray) d.asJsonArray else d.asJsonObject.getAsJsonArray("items") ?: JsonArray()
    }

    /** Plain-language insights on report [key] under [filters]; blank items are dropped. */
    suspend fun fetchAiInsights(token: String, key: String, filters: HopReportFilters): List<String> =
        utilAi(token, mapOf(
            "action" to "explain", "report_key" to key,
            "from" to filters.fromDate, "to" to filters.toDate,
            "party" to filters.partyId, "product_id" to filters.itemId,
        ).filterValues { it != null }).mapNotNull { e ->
            e.takeIf { it.isJsonObject }?.asJsonObject?.get("text")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }
}
