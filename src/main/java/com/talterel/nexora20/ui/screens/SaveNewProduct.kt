package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun saveNewProduct(
    code: String,
    nName: MutableState<String>,
    nRate: MutableState<String>,
    kind: HopLedgerKind,
    nGst: MutableState<String>,
    nHsn: MutableState<String>,
    context: Context,
    qty: Int,
    lines: MutableState<List<LineFormRow>>,
    nextLineId: MutableIntState,
    newCodes: MutableState<List<Pair<String, Int>>>,
    nErr: MutableState<String>,
    nBusy: MutableState<Boolean>,
) {
    val body = buildMap<String, Any> {
        put("name", nName.value.trim())
        put("barcode", code)
        put("unit", "Pcs")
        // An unparseable rate is left out; vendor-party ledgers send it as purchase price, others
        // as selling price.
        nRate.value.toDoubleOrNull()?.let {
            put(
                if (kind.vendorParty) "purchase_price" else "selling_price",
                it,
            )
        }
        nGst.value.toDoubleOrNull()?.let { put("gst_pct", it) }
        if (nHsn.value.isNotBlank()) put("hsn", nHsn.value.trim())
    }
    val save = runCatching {
        // A missing token fails the save, so the login message reaches nErr.
        val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: throw Exception("Log in again")
        HopJsonApi.post(token, "/api/v1/hop/products", body)
    }
    save.onSuccess {
        // Fall back to the submitted fields when the server reply carries no product
        val obj = (it as? JsonObject)?.takeIf { o -> o.has("name") }
            ?: Gson().toJsonTree(body).asJsonObject
        addScanned(kind, lines, nextLineId, obj, qty)
        // Drops the head of the pending-code queue, so the code being saved must be its first
        // entry.
        newCodes.value = newCodes.value.drop(1)
    }
    save.exceptionOrNull()?.let { nErr.value = it.message ?: "Could not save" }
    // Cleared on success and failure alike.
    nBusy.value = false
}
