package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.OrderMatchRow
import com.talterel.nexora20.data.model.SoPackLineDetail

internal fun summarizeFocusSoFamilies(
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

/**
 * Families (brand · product form) of one SO's pack lines. A brand/size hint from the matched rows
 * names the family when the product name carries that brand; otherwise the product name's first
 * word and the product detail do.
 */
private fun summarizeSoPackFamilies(
    lines: List<SoPackLineDetail>,
    focusSo: String,
    bsHints: List<Pair<String, String>>,
): List<CiFamilySummary> =
    lines.filter { it.soNumber?.trim().equals(focusSo.trim(), ignoreCase = true) }
        .groupBy { l ->
            val name = l.productName.orEmpty().trim()
            val hint = bsHints.firstOrNull { (b, _) -> name.contains(b, ignoreCase = true) }
            (hint?.first ?: name.substringBefore(' ')) to (hint?.second?.ifBlank { null } ?: l.productDetail.orEmpty().trim())
        }
        .map { (key, ls) ->
            val byDesign = ls.filter { !it.designCode.isNullOrBlank() }.groupBy { it.designCode!!.trim() }
            val colourways = ls.mapNotNull { l -> l.colourCode?.takeIf { it.isNotBlank() }?.let { l.designCode.orEmpty() to it } }.distinct()
            CiFamilySummary(
                brand = key.first,
                productForm = key.second,
                designCount = byDesign.size,
                coloursPerDesign = byDesign.values.maxOfOrNull { d -> d.mapNotNull { it.colourCode }.distinct().size } ?: 0,
                colourwayCount = colourways.size,
                qty = ls.sumOf { it.qty ?: 0.0 },
                amount = ls.sumOf { it.totalAmount ?: it.netAmount ?: 0.0 },
                lineCount = ls.size,
            )
        }
