package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Upload a picked distributor ledger (photo / PDF / Excel) for a ledger check
 * against the given vendor; the result or error is put into state.
 */
internal suspend fun ledgerPick(
    mime: String,
    token: String,
    vendorId: Long,
    bytes: ByteArray,
    res: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The extension comes from the MIME type; any type that is not a spreadsheet or PDF is named
    // ledger.jpg.
    val name = when {
        mime.contains("sheet") || mime.contains("excel") -> "ledger.xlsx"
        mime == "application/pdf" -> "ledger.pdf"
        else -> "ledger.jpg"
    }
    runCatching {
        HopBinApi.upload(token, "/api/v1/hop/dist/ledger-check?vendor_id=$vendorId",
            bytes, name, mime)
    }
        .onSuccess { res.value = it }
        .onFailure { err.value = it.message }
    // This runs after both outcomes, so the busy flag always clears.
    busy.value = false
}
