package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

/**
 * Blank optional numbers go as "" rather than being left out; only a missing id is sent as null.
 */
internal suspend fun articleDialogBodySave(
    detailFields: SnapshotStateMap<String, String>,
    token: String,
    id: Long?,
    mrp: Double?,
    purchasePrice: Double?,
    sellingPrice: Double?,
    stockStart: String,
    code: MutableState<String>,
    name: MutableState<String>,
    category: MutableState<String>,
    season: MutableState<String>,
    gst: MutableState<String>,
    hsn: MutableState<String>,
    barcode: MutableState<String>,
    vendorId: MutableState<Int?>,
    ownRule: MutableState<String?>,
    ownPct: MutableState<String>,
    stock: MutableState<String>,
    onSaved: (JsonObject) -> Unit,
    onDone: () -> Unit,
    needCompany: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        // A cleared detail field is trimmed to blank and dropped, so it is not sent.
        val details = detailFields
            .mapValues { it.value.trim() }
            .filterValues { it.isNotBlank() }
        // Price rule pct is sent only when a rule is set.
        val rule = ownRule.value
        val stockNow = stock.value
        HopJsonApi.post(token, "/api/v1/hop/dist/articles", mapOf(
            "id" to id,
            "code" to code.value.trim(), "name" to name.value.trim(),
            "category" to category.value.trim(), "season" to season.value.trim(),
            "mrp" to (mrp ?: ""), "purchase_price" to (purchasePrice ?: ""),
            "selling_price" to (sellingPrice ?: ""),
            "gst_pct" to (gst.value.toDoubleOrNull() ?: ""),
            "hsn" to hsn.value.trim(), "barcode" to barcode.value.trim(),
            "vendor_id" to (vendorId.value ?: ""),
            "price_rule" to (rule ?: ""),
            "price_rule_pct" to
                if (rule == null) "" else (ownPct.value.toDoubleOrNull() ?: ""),
            "stock_qty" to
                // Sent only when the qty was actually changed; left untouched
                // it is null, so a plain price/name edit never rewrites the stock.
                if (stockNow != stockStart) (stockNow.toDoubleOrNull() ?: "") else null,
            "details" to details,
        ))
    }.onSuccess {
        (it as? JsonObject)?.let(onSaved)
        // Runs even when the reply is not a JsonObject and onSaved is skipped.
        onDone()
    }.onFailure {
        // This one error opens the company prompt instead of showing text; it matches on the
        // message prefix, so rewording it breaks this.
        if ((it.message ?: "").startsWith("Which company is this article from")) {
            needCompany.value = true
            err.value = null
        } else err.value = it.message
    }
    // Cleared on both outcomes, since runCatching holds the failure.
    busy.value = false
}
