package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonElement

/** Fetch the preview result without applying it. Errors surface in [err]. */
suspend fun bulkUpdatePreview(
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
    preview: MutableState<JsonElement?>,
    err: MutableState<String?>,
) {
    runCatching {
        // The body is built the same way as for apply, but with apply = false so the server only
        // reports the would-be result. On failure the earlier preview is kept and err is not
        // cleared on success.
        val body = bulkUpdateBody(gst, unit, hsn, newCat, salePct, buyPct, mrpPct, picked, category, apply = false)
        HopJsonApi.post(tok, "/api/v1/hop/utilities/bulk-update-items", body)
    }.onSuccess { preview.value = it }.onFailure { err.value = it.message }
}

/**
 * The bulk item update: which items (the picked ones, else every item of [category]), the values
 * to set (blank fields are left as they are), the price changes in percent, and whether to [apply]
 * it or only show what would change.
 */
internal fun bulkUpdateBody(
    gst: MutableState<String>, unit: MutableState<String>, hsn: MutableState<String>, newCat: MutableState<String>,
    salePct: MutableState<String>, buyPct: MutableState<String>, mrpPct: MutableState<String>,
    picked: MutableState<Set<String>>, category: MutableState<String>, apply: Boolean,
): Map<String, Any?> = mapOf(
    "ids" to picked.value.toList(),
    "category" to category.value.ifBlank { null },
    "gst_pct" to gst.value.trim().toDoubleOrNull(),
    "unit" to unit.value.trim().ifBlank { null },
    "hsn" to hsn.value.trim().ifBlank { null },
    "new_category" to newCat.value.trim().ifBlank { null },
    "selling_price_pct" to salePct.value.trim().toDoubleOrNull(),
    "purchase_price_pct" to buyPct.value.trim().toDoubleOrNull(),
    "mrp_pct" to mrpPct.value.trim().toDoubleOrNull(),
    "apply" to apply,
)
