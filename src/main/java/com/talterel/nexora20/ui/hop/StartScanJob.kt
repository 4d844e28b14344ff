package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * A single unit-qty scan goes straight to lookup-or-prefill; anything else
 * is sent to the scan-check endpoint.
 */
internal suspend fun startScan(
    list: List<HopBarcodeScan.ScanCount>,
    token: String,
    editing: MutableState<JsonObject?>,
    bulkMsg: MutableState<String?>,
    scanResult: MutableState<JsonObject?>,
) {
    // Only one code with quantity exactly 1 takes this path; one code scanned twice goes to
    // scan-check.
    if (list.size == 1 && list[0].qty == 1) {
        val code = list[0].code
        val hit = HopBarcodeScan.lookup(token, code)
        if (hit != null) editing.value = hit
        else {
            editing.value = JsonObject().apply {
                // Stock starts at 1 to match the single scanned unit.
                addProperty("barcode", code); addProperty("stock_qty", 1)
            }
            bulkMsg.value = "No article for $code — add name & save"
        }
        return
    }
    runCatching {
        // Each count is sent as a code and qty pair, for example [{code: "A", qty: 3}].
        HopJsonApi.post(token, "/api/v1/hop/products/scan-check",
            mapOf("counts" to list.map { mapOf("code" to it.code, "qty" to it.qty) })).asJsonObject
    }
        .onSuccess { scanResult.value = it }
        .onFailure { bulkMsg.value = it.message }
}
