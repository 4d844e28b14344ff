package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

// Saves the sheet's margins for the picked articles, then clears the busy flag.
internal suspend fun saveFromSheet(
    token: String, vendorId: Int,
    picked: MutableState<Set<Int>>, onDone: (String) -> Unit,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // The selection is not cleared here; the caller gets the result message through onDone.
    runCatching {
        HopJsonApi.post(
            token, "/api/v1/hop/dist/terms-book/$vendorId/from-sheet",
            mapOf("ids" to picked.value.toList()),
        ).asJsonObject
    }.onSuccess { d ->
        onDone("Saved the sheet's margins on ${i(d, "saved")} articles.")
    }.onFailure { err.value = it.message }
    // Sits outside the chain, so busy resets after either outcome.
    busy.value = false
}
