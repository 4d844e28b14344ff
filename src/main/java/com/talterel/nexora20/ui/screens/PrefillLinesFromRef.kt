package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/**
 * Auto-fills the line form from the chosen reference document's lines, followed by one empty line.
 * Skipped when editing, when already filled from this reference, or when the user has already
 * entered lines that were not filled from a reference. Silent on failure.
 */
internal suspend fun prefillLinesFromRef(
    isEdit: Boolean,
    refTxnId: MutableState<Long?>,
    filledFrom: MutableState<Long?>,
    lines: MutableState<List<LineFormRow>>,
    viewModel: AuthViewModel,
    nextLineId: MutableIntState
) {
    val rid = refTxnId.value ?: return
    if (isEdit) return // skip when editing
    if (filledFrom.value == rid) return // already filled for this ref — keep user's edits
    val hasUserLines = lines.value.any { it.itemName.isNotBlank() }
    if (hasUserLines && filledFrom.value == null) return // user already building lines
    val doc = runCatching { viewModel.fetchHopPartyDocument(rid) }.getOrNull() ?: return
    val src = doc.lines ?: emptyList()
    var id = 1
    // Ids restart at 1, so the filled rows replace any earlier row ids.
    val rows = src.map { it ->
        val q = it.qty
        LineFormRow(
            id = id++,
            itemName = it.itemName,
            qty = if (q == q.toLong().toDouble()) q.toLong().toString() else q.toString(),
            rate = hopNum(it.rate),
            gstPct = hopNum(it.taxPct),
            hsn = it.hsn ?: "",
            unit = it.unit ?: "",
            batchNo = it.batchNo ?: "",
            serialNo = it.serialNo ?: "",
            cessPct = it.cessPct.takeIf { c -> c > 0 }?.toString()?.removeSuffix(".0") ?: "",
        )
    }
    // An empty reference leaves lines and filledFrom untouched, so a later call can retry.
    if (rows.isNotEmpty()) {
        lines.value = rows + LineFormRow(id = id)
        // With n filled rows, the blank row has id n+1 and the next added row n+2.
        nextLineId.intValue = id + 1
        filledFrom.value = rid
    }
}
