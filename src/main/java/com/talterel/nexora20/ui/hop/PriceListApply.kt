package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.google.gson.JsonObject

internal suspend fun applyPriceList(
    token: String,
    rows: List<JsonObject>,
    pick: SnapshotStateMap<Int, Boolean>,
    sheet: JsonObject?,
    roles: SnapshotStateMap<String, String>,
    fromCompany: MutableState<Int?>,
    onSaved: (String) -> Unit,
    onDone: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val chosenRows = rows.filterIndexed { index, _ -> pick[index] == true }
    val gson = Gson()
    runCatching {
        val body = mutableMapOf<String, Any?>()
        // The JSON round trip turns the picked JsonObjects into plain lists and maps for the
        // request body.
        body["rows"] = gson.fromJson(gson.toJson(chosenRows), List::class.java)

        fromCompany.value?.let {
            body["vendor_id"] = it
        }

        if (sheet != null) {
            body["sig"] = s(sheet, "sig")
            body["roles"] = roles.toMap()
            body["headers"] = arr(sheet, "columns").map { s(it, "header") }
        }
        HopJsonApi.post(token, "/api/v1/hop/dist/price-list/apply", body)
    }.onSuccess { result ->
        val obj = result as? JsonObject
        val margins = obj?.get("margins")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        // Zero or missing counts are dropped. For example, created 3, updated 0 and margins 2 give
        // "3 new · 2 margins saved from the sheet ✓", and all zero gives "Saved ✓".
        val summary = listOfNotNull(
            obj?.get("created")?.asInt?.takeIf { it > 0 }?.let { "$it new" },
            obj?.get("updated")?.asInt?.takeIf { it > 0 }?.let { "$it updated" },
            margins.takeIf { it > 0 }?.let { "$it margins saved from the sheet" }
        ).joinToString(" \u00b7 ")
        onSaved(summary.ifBlank { "Saved" } + " \u2713")
        onDone()
    }.onFailure {
        err.value = it.message
    }
    // Cleared after success and failure alike.
    busy.value = false
}
