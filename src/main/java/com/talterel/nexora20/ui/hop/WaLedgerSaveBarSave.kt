package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun saveWaLedgerFromSaveBar(
    ctx: Context,
    onSaved: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val token = tokenFrom(ctx)
        HopJsonApi.post(
            token,
            "/api/v1/hop/wa/ledger/save",
            mapOf("account_id" to WaLedgerState.accountId.intValue.takeIf { it > 0 }),
        ).asJsonObject
    }.onSuccess { ko ->
        WaLedgerState.data.value = ko
        val saved = num(ko, "saved").toInt()
        val errs = strs(ko, "errors")
        // Only the first error is shown, e.g. "3 saved · <first error>".
        onSaved("$saved saved" + (errs.firstOrNull()?.let { " · $it" } ?: ""))
    }.onFailure { onSaved(it.message ?: "Could not save") }
    // Runs after success and failure alike, so the save bar is always released once the request
    // settles.
    setWaLedgerSaveBarBusy(busy, false)
}
