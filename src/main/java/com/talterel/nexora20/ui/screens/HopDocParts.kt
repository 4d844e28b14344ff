package com.talterel.nexora20.ui.screens

import java.text.NumberFormat
import kotlinx.coroutines.launch

// Number and line helpers of the Business document forms.

/** A number as form text: whole numbers without ".0" (12.0 → "12"), others as they are (12.5). */
internal fun hopNum(v: Double): String =
    if (v == Math.floor(v) && !v.isInfinite() && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()

/** A rupee amount in the given grouping, e.g. "₹1,25,000". */
internal fun hopMoney(amount: Double, inr: NumberFormat): String = "₹" + inr.format(amount)

/**
 * Rows read into a form keep one blank row at the end to type the next line into; returns the
 * rows and the next free line id.
 */
internal fun normalizeAutoRows(rows: List<LineFormRow>, nextId: Int): Pair<List<LineFormRow>, Int> {
    val last = rows.lastOrNull()
    return if (last == null || last.itemName.isNotBlank()) (rows + LineFormRow(nextId)) to nextId + 1
    else rows to nextId
}

/**
 * Adds a scanned catalogue item to the form: a line for the same item gains the quantity,
 * otherwise the item fills the blank last line or a new one, at its selling (or, for vendor
 * documents, purchase) price.
 */
internal fun addScanned(
    kind: com.talterel.nexora20.data.model.HopLedgerKind,
    lines: androidx.compose.runtime.MutableState<List<LineFormRow>>,
    nextLineId: androidx.compose.runtime.MutableIntState,
    product: com.google.gson.JsonObject,
    qty: Int,
) {
    fun str(k: String) = product.get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString.orEmpty()
    val name = str("name").ifBlank { return }
    val rows = lines.value.toMutableList()
    val same = rows.indexOfFirst { it.itemName.equals(name, ignoreCase = true) }
    if (same >= 0) {
        val old = rows[same]
        rows[same] = old.copy(qty = hopNum((old.qty.toDoubleOrNull() ?: 0.0) + qty))
    } else {
        val price = str(if (kind.vendorParty) "purchase_price" else "selling_price")
        val row = LineFormRow(
            id = 0,
            itemName = name,
            qty = qty.toString(),
            rate = price.toDoubleOrNull()?.let { hopNum(it) }.orEmpty(),
            gstPct = str("gst_pct").toDoubleOrNull()?.let { hopNum(it) } ?: "5",
            hsn = str("hsn"),
            unit = str("unit"),
        )
        val blank = rows.indexOfLast { it.itemName.isBlank() }
        if (blank >= 0) rows[blank] = row.copy(id = rows[blank].id)
        else rows += row.copy(id = nextLineId.intValue++)
    }
    lines.value = rows
}

/**
 * Opens the bulk barcode scan. Known codes become lines; unknown ones wait in newCodes to be added
 * as products, and an unknown code met mid-scan stops it for that (resumeMany then carries on).
 */
internal fun startMany(
    context: android.content.Context,
    scanIndexState: androidx.compose.runtime.MutableState<com.talterel.nexora20.ui.hop.HopBarcodeScan.ScanIndex?>,
    scope: kotlinx.coroutines.CoroutineScope,
    kind: com.talterel.nexora20.data.model.HopLedgerKind,
    linesState: androidx.compose.runtime.MutableState<List<LineFormRow>>,
    nextLineIdState: androidx.compose.runtime.MutableIntState,
    scanMsgState: androidx.compose.runtime.MutableState<String?>,
    newCodesState: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    addNewForState: androidx.compose.runtime.MutableState<String?>,
    resumeManyState: androidx.compose.runtime.MutableState<Boolean>,
) {
    val scan = com.talterel.nexora20.ui.hop.HopBarcodeScan
    fun take(list: List<com.talterel.nexora20.ui.hop.HopBarcodeScan.ScanCount>, after: () -> Unit) {
        scope.launch {
            val tok = com.talterel.nexora20.NexoraAppGraph.tokenManager(context).peekAccessToken()
            val filled = if (tok != null) scan.fillMissing(tok, list) else list
            filled.forEach { r -> r.item?.let { addScanned(kind, linesState, nextLineIdState, it, r.qty) } }
            val unknown = filled.filter { it.item == null }.map { it.code to it.qty }
            newCodesState.value = newCodesState.value + unknown
            scanMsgState.value = "${filled.count { it.item != null }} item(s) added" +
                if (unknown.isNotEmpty()) " · ${unknown.size} new code(s)" else ""
            after()
        }
    }
    scan.scanMany(
        context,
        scanIndexState.value,
        onDone = { list -> take(list) {} },
        onError = { errorState.value = it },
        onAddNew = { list, code ->
            take(list) {
                newCodesState.value = newCodesState.value + (code to 1)
                addNewForState.value = code
                resumeManyState.value = true
            }
        },
    )
}
