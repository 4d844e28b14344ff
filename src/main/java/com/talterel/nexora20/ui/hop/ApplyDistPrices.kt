package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.JsonObject

internal suspend fun applyDistPrices(
    token: String,
    c: JsonObject,
    ticked: SnapshotStateList<Int>,
    done: MutableState<String?>,
    reload: MutableIntState,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
): Unit {
    runCatching {
        // toList sends a fixed copy of the ticked ids.
        HopJsonApi.post(token, "/api/v1/hop/dist/companies/" + i(c, "id") + "/apply-prices", mapOf("ids" to ticked.toList()))
    }.onSuccess { resRaw ->
        val res = resRaw.asJsonObject
        // The response must be a JSON object; a throw here escapes onFailure, since onSuccess runs
        // outside runCatching.
        done.value = "Saved " + i(res, "updated") + " prices."
        // Bump the counter so the price list is fetched again
        reload.intValue = reload.intValue + 1
    }.onFailure { e -> err.value = e.message }
    busy.value = false
}
