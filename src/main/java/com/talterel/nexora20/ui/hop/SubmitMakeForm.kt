package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.text.NumberFormat

/** Records a batch from the form; shows the result or the error. */
internal suspend fun submitMakeForm(
    token: String, body: () -> JsonObject,
    onDone: (String) -> Unit, inr: NumberFormat, note: MutableState<String?>,
) {
    runCatching {
        // body() runs inside runCatching, so an exception while building the request is shown in
        // note like a network error.
        val request = body()
        hopPostJson(token, "/api/v1/hop/manufacture", request).asJsonObject
    }
        .onSuccess { o ->
            onDone("Made ${num(d(o, "qty"))} × ${s(o, "product")} at " +
                "${inr.format(d(o, "unit_cost"))} each")
        }
        .onFailure { note.value = it.message }
}
