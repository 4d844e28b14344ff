package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun saveWaPartyLedger(
    ctx: Context,
    ready: List<JsonObject>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val token = tokenFrom(ctx)
        // Only the rows passed in are saved, unlike the save-bar save, which sends no ids.
        val ids = ready.map { num(it, "id").toInt() }
        HopJsonApi.post(
            token,
            "/api/v1/hop/wa/ledger/save",
            mapOf(
                "ids" to ids,
                "account_id" to WaLedgerState.accountId.intValue.takeIf { it > 0 },
            ),
        ).asJsonObject
    }.onSuccess { ko ->
        WaLedgerState.data.value = ko
        val saved = num(ko, "saved").toInt()
        val errs = strs(ko, "errors")
        setWaPartyLedgerMsg(msg, "$saved saved" + (errs.firstOrNull()?.let { " · $it" } ?: ""))
    }.onFailure { setWaPartyLedgerMsg(msg, it.message ?: "Could not save") }
    // Cleared after either outcome, so the busy flag never stays set.
    setWaPartyLedgerBusy(busy, false)
}
