package com.talterel.nexora20.util

import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.DocPreviewLine
import java.util.Locale
import kotlin.math.max

/**
 * Commercial preview layout: sections, discount/tax columns, row + section totals.
 */
object HopCommercialDocLayout {

    data class LineCalc(
        val gross: Double,
        val discount: Double,
        val taxable: Double,
        val tax: Double,
        val net: Double,
    )

    data class SectionGroup(
        val title: String,
        val lines: List<DocPreviewLine>,
        val sectionTotal: Double,
    )

    fun isCommercial(preview: DocPreview): Boolean {
        val lines = preview.lines.orEmpty()
        val title = preview.header?.docTitle.orEmpty()
        val txn = preview.header?.txnType
        return title.contains("commercial", ignoreCase = true) ||
            txn == 27 ||
            lines.any { !it.sectionTitle.isNullOrBlank() } ||
            lines.any { (it.discountPct ?: 0.0) > 0.009 }
    }

    fun calcLine(line: DocPreviewLine): LineCalc {
        val qty = line.qty ?: 0.0
        val rate = line.rate ?: HopDocLayout.lineRate(line)
        // Amounts round to two decimals. Example: qty 2 × rate 10.5 gives gross 21.0; 10% discount
        // gives 2.1; taxable 18.9; 18% tax gives 3.40; net 22.3.
        val gross = Math.rint(qty * rate * 100) / 100.0
        // A discount percentage takes precedence over a stored discount amount
        val pct = line.discountPct ?: 0.0
        val discount = if (pct > 0.009) {
            Math.rint(gross * pct / 100 * 100) / 100.0
        } else {
            line.discountAmount ?: 0.0
        }
        // Clamped so a discount larger than gross never yields negative tax.
        val taxable = max(0.0, gross - discount)
        val taxPct = line.taxPct ?: 0.0
        // Stored tax or line total wins only when above 0.009; zero or null falls back to the
        // computed value.
        val tax = line.taxAmount?.takeIf { it > 0.009 }
            ?: Math.rint(taxable * taxPct / 100 * 100) / 100.0
        val net = line.lineTotal?.takeIf { it > 0.009 }
            ?: Math.rint((taxable + tax) * 100) / 100.0
        return LineCalc(gross, discount, taxable, tax, net)
    }

    fun groupSections(lines: List<DocPreviewLine>): List<SectionGroup> {
        if (lines.isEmpty()) return emptyList()
        val out = mutableListOf<SectionGroup>()
        // Leading untitled lines take the first line's title, or "Items"; later untitled lines
        // inherit the current title.
        var currentTitle = lines.first().sectionTitle?.takeIf { it.isNotBlank() } ?: "Items"
        var bucket = mutableListOf<DocPreviewLine>()

        fun flush() {
            if (bucket.isEmpty()) return
            val list = bucket.toList()
            val total = list.sumOf { calcLine(it).net }
            out.add(SectionGroup(currentTitle, list, Math.rint(total * 100) / 100.0))
            bucket = mutableListOf()
        }

        for (ln in lines) {
            val st = ln.sectionTitle?.takeIf { it.isNotBlank() }
            // Only adjacent lines merge, so titles A, B, A produce three groups.
            if (st != null && st != currentTitle && bucket.isNotEmpty()) {
                flush()
                currentTitle = st
            } else if (st != null) {
                currentTitle = st
            }
            bucket.add(ln)
        }
        flush()
        return out
    }

    fun grandTotal(lines: List<DocPreviewLine>): Double =
        Math.rint(lines.sumOf { calcLine(it).net } * 100) / 100.0

    fun pctLabel(value: Double): String =
        when {
            value <= 0.009 -> "—"
            // 5.0 prints "5%", 12.5 prints "12.5%".
            kotlin.math.abs(value - value.toLong()) < 0.01 -> "${value.toLong()}%"
            else -> "$value%"
        }

    fun qtyLabel(value: Double): String =
        if (kotlin.math.abs(value - value.toLong()) < 0.001) HopDocLayout.qty(value)
        else String.format(Locale("en", "IN"), "%.1f", value)

    fun rateAfterDisc(line: DocPreviewLine): Double {
        val rate = line.rate ?: HopDocLayout.lineRate(line)
        val pct = line.discountPct ?: 0.0
        // Uses only the percentage; a stored discount amount is ignored. Example: rate 100 at
        // 12.5% gives 87.5.
        return Math.rint(rate * (1 - pct / 100) * 100) / 100.0
    }
}
