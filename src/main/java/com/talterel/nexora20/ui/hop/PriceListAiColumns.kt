package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

internal suspend fun requestPriceListAiColumns(
    token: String,
    sheet: JsonObject,
    roles: SnapshotStateMap<String, String>,
    err: MutableState<String?>,
    aiBusy: MutableState<Boolean>
) {
    runCatching {
        val columns = arr(sheet, "columns").map { column ->
            mapOf(
                "i" to column.get("i").asInt,
                "header" to s(column, "header"),
                "samples" to strs(column, "samples")
            )
        }
        HopJsonApi.post(token, "/api/v1/hop/dist/price-list/ai-columns", mapOf("columns" to columns))
    }.onSuccess { out ->
        val response = out.asJsonObject
        // Merges into the existing roles, so a key the response leaves out keeps its current value
        // instead of being cleared.
        obj(response, "roles")?.entrySet()?.forEach { (key, value) ->
            roles[key] = value.asString
        }
    }.onFailure {
        err.value = it.message
    }
    // Runs after success or failure, so the busy flag is always cleared.
    aiBusy.value = false
}
