package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun loadStockValue(ctx: Context, stockValue: MutableState<Double?>) {
    // Without a token the previous value stays; any request or parse failure sets null.
    val t = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val v = runCatching { HopJsonApi.get(t, "/api/v1/hop/books/stock_summary").asJsonObject.get("total_value").asDouble }.getOrNull()
    stockValue.value = v
}
