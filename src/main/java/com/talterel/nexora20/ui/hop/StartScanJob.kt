package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Opens the bulk scanner from [seed] with the shop's scan index; Done checks the counts as above,
 * and a code the index does not know ends the scan into [addFor] (the code and the list so far).
 */
internal suspend fun startScan(
    token: String, ctx: Context, scope: CoroutineScope, editing: MutableState<JsonObject?>,
    bulkMsg: MutableState<String?>, scanResult: MutableState<JsonObject?>,
    addFor: MutableState<Pair<String, List<HopBarcodeScan.ScanCount>>?>,
    seed: List<HopBarcodeScan.ScanCount>,
) {
    val index = HopBarcodeScan.loadIndex(token)
    HopBarcodeScan.scanMany(
        ctx, index,
        onDone = { list -> scope.launch { startScan(list, token, editing, bulkMsg, scanResult) } },
        onError = { bulkMsg.value = it },
        seed = seed,
        onAddNew = { list, code -> addFor.value = code to list },
    )
}
