package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.NumberFormat

/** Saves the BOM and reports the new cost via [onDone]. */
internal suspend fun saveBomRaw(
    token: String, id: Long, raw: JsonArray, onDone: (String) -> Unit,
    inr: NumberFormat, note: MutableState<String?>,
) {
    // On failure onDone is not called; the error message goes to note instead.
    runCatching {
        // The lines are sent wrapped as {"raw": [...]}.
        val body = JsonObject().apply { add("raw", raw) }
        hopSendJson(token, "PUT", "/api/v1/hop/products/$id/bom", body).asJsonObject
    }
        .onSuccess { o ->
            onDone("Saved — raw material cost ${inr.format(d(o, "cost_per_piece"))} per piece")
        }
        .onFailure { note.value = it.message }
}
