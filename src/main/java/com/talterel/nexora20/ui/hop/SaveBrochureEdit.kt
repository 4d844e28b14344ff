package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun saveBrochureEdit(
    token: String,
    row: JsonObject,
    newName: MutableState<String>,
    newBrand: MutableState<String>,
    editFor: MutableState<JsonObject?>,
    reload: MutableIntState,
    err: MutableState<String?>
) {
    runCatching {
        HopJsonApi.patch(
            token,
            "/api/v1/hop/brochures/${i(row, "id")}",
            mapOf("name" to newName.value.trim(), "brand" to newBrand.value.trim())
        )
    }.onSuccess {
        // The edit state is cleared only on success, so after a failed patch it stays set and the
        // typed values remain.
        editFor.value = null
        // Bumping reload gives it a new value that readers can react to.
        reload.intValue += 1
    }.onFailure { e -> err.value = e.message }
}
