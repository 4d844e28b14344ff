package com.talterel.nexora20.ui.hop

import android.content.Context

import androidx.compose.runtime.MutableState

/** Apply the update: toast + dismiss on success, error message in [err] on failure. */
suspend fun bulkUpdateApply(
    tok: String,
    gst: MutableState<String>,
    unit: MutableState<String>,
    hsn: MutableState<String>,
    newCat: MutableState<String>,
    salePct: MutableState<String>,
    buyPct: MutableState<String>,
    mrpPct: MutableState<String>,
    picked: MutableState<Set<String>>,
    category: MutableState<String>,
    ctx: Context,
    onDismiss: () -> Unit,
    err: MutableState<String?>,
) {
    runCatching {
        val body = bulkUpdateBody(gst, unit, hsn, newCat, salePct, buyPct, mrpPct, picked, category, apply = true)
        HopJsonApi.post(tok, "/api/v1/hop/utilities/bulk-update-items", body)
    }.onSuccess {
        // The dialog is dismissed only after success. A failure leaves it open with the message in
        // err, so the user can retry.
        toast(ctx, "✓ ${s(it, "updated")} items changed"); onDismiss()
    }.onFailure { err.value = it.message }
}
