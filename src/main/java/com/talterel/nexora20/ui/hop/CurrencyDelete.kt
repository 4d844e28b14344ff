package com.talterel.nexora20.ui.hop

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonElement

/** Delete a currency. [c] is the currency entry. */
suspend fun currencyDelete(tok: String, c: JsonElement, reload: MutableState<Int>, ctx: Context) {
    runCatching { HopJsonApi.delete(tok, "/api/v1/hop/currencies/${s(c, "code")}") }
        .onSuccess { reload.value++ }
        .onFailure { toast(ctx, it.message ?: "") }
}
