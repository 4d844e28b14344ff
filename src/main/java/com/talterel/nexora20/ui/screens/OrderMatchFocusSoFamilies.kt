package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.OrderMatchRow
import com.talterel.nexora20.data.model.SoPackLineDetail

private fun summarizeFocusSoFamilies(
    focusRows: List<OrderMatchRow>,
    soDetailLines: List<SoPackLineDetail>,
    focusSo: String,
): List<CiFamilySummary> {
    // Rows with a blank brand give no hint. A missing size becomes an empty string, so (" X ",
    // null) gives ("X", "").
    val bsHints: List<Pair<String, String>> = focusRows.mapNotNull { row ->
        val b = row.brand?.trim().orEmpty()
        if (b.isEmpty()) return@mapNotNull null
        b to (row.size?.trim().orEmpty())
    }
    return summarizeSoPackFamilies(soDetailLines, focusSo, bsHints)
}
