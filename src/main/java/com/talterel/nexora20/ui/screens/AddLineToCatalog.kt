package com.talterel.nexora20.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun addLineToCatalog(
    q: String,
    row: LineFormRow,
    kind: HopLedgerKind,
    ctx: Context,
    sid: Int,
    catalog: MutableState<List<JsonObject>>,
    pickedRows: MutableState<Set<Int>>,
    addBusy: MutableState<Boolean>,
) {
    val body = buildMap<String, Any> {
        put("name", q)
        put("unit", row.unit.ifBlank { "Pcs" })
        row.rate.toDoubleOrNull()?.let {
            // Vendor-party kinds send a purchase price and others a selling price; an unparsable
            // rate sends no price.
            put(if (kind.vendorParty) "purchase_price" else "selling_price", it)
        }
        row.gstPct.toDoubleOrNull()?.let { put("gst_pct", it) }
        if (row.hsn.isNotBlank()) put("hsn", row.hsn.trim())
    }
    runCatching {
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw Exception("Log in again")
        HopJsonApi.post(tok, "/api/v1/hop/products", body)
    }.onSuccess { elem ->
        val created = (elem as? JsonObject)?.takeIf { it.has("name") }
            ?: Gson().toJsonTree(body).asJsonObject
        catalog.value = catalog.value + created
        pickedRows.value = pickedRows.value + sid
        Toast.makeText(ctx, "Added to ${hopItemsName()}", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(ctx, e.message ?: "Could not add", Toast.LENGTH_LONG).show()
    }
    // Cleared after both success and failure.
    addBusy.value = false
}
