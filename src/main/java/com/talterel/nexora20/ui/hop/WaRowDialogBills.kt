package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun loadWaRowBills(
    ctx: Context,
    id: Int,
    billsState: MutableState<List<JsonObject>>,
) {
    val b =
        runCatching {
            val token = tokenFrom(ctx)
            val ledger = HopJsonApi.get(token, "/api/v1/hop/wa/ledger").asJsonObject
            arr(ledger, "rows").find { num(it, "id").toInt() == id }
                ?.let { arr(it, "bills") }
                ?: emptyList()
        }.getOrDefault(emptyList())
    setWaRowDialogBills(billsState, b)
}
