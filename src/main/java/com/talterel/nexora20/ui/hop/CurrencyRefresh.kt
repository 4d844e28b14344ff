package com.talterel.nexora20.ui.hop

import android.content.Context

import androidx.compose.runtime.MutableState

/** Refresh exchange rates and report the outcome. */
suspend fun currencyRefresh(tok: String, ctx: Context, reload: MutableState<Int>, busy: MutableState<Boolean>) {
    runCatching {
        HopJsonApi.post(tok, "/api/v1/hop/currencies/refresh", emptyMap())
    }.onSuccess { r ->
        toast(ctx, "✓ ${arr(r, "updated").size} rates updated" +
            if (arr(r, "failed").size > 0) " · ${arr(r, "failed").size} not found" else "")
        reload.value++
    }.onFailure { toast(ctx, it.message ?: "") }
    // This runs after both success and failure, so the busy flag always resets.
    busy.value = false
}
