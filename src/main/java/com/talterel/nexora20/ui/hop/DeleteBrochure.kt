package com.talterel.nexora20.ui.hop

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun deleteBrochure(
    token: String,
    row: JsonObject,
    ctx: Context,
    askDelete: MutableState<JsonObject?>,
    reload: MutableIntState,
    err: MutableState<String?>
) {
    runCatching {
        HopJsonApi.delete(token, "/api/v1/hop/brochures/${i(row, "id")}")
    }.onSuccess {
        // The cache entry is dropped only after the server delete succeeds.
        BrochureCache.drop(ctx, i(row, "id"))
        askDelete.value = null
        reload.intValue += 1
    }.onFailure { e ->
        err.value = e.message
        // Unlike the edit flow, the pending delete is cleared on failure too.
        askDelete.value = null
    }
}
