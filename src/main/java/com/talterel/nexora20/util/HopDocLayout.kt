package com.talterel.nexora20.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.DocPreviewLine
import com.talterel.nexora20.data.model.DocPreviewPrint
import java.text.NumberFormat
import java.util.Locale

/**
 * Layout + print helpers shared by document PDFs.
 *
 * User-tunable preset:
 *  - printDateFormat: "dd-mm-yyyy" | "yyyy-mm-dd" | "dd/mm/yyyy" | "dd mmm yyyy"
 *  - printDecimals  : 2 | 0
 */
object HopDocLayout {

    /** Date format preset, one of the four values above. Defaults to "dd-mm-yyyy". */
    @Volatile
    var printDateFormat: String = "dd-mm-yyyy"

    /** Decimal places for amounts: 2 (default) or 0 (whole numbers). */
    @Volatile
    var printDecimals: Int = 2

    /** Currency sign prefixed to amounts ("" = none). */
    @Volatile
    var printCurrency: String = "₹"

    /** Show the HSN column on the item table (Tax Invoice). */
    @Volatile
    var printHsnColumn: Boolean = true

    /** Applies the print-config fields; missing values fall back to the defaults. */
    fun applyPrint(
        dateFormat: String?,
        decimals: Int?,
        currency: String? = null,
        hsnColumn: Boolean? = null,
    ) {
        printDateFormat = dateFormat ?: "dd-mm-yyyy"
        // Any value other than 0, including null, selects two decimal places.
        printDecimals = if (decimals == 0) 0 else 2
        printCurrency = currency ?: "₹"
        // Only an explicit false hides the HSN column; null keeps it.
        printHsnColumn = hsnColumn != false
    }

    /** Applies a DocPreviewPrint snapshot. */
    fun applyPrint(p: DocPreviewPrint?) =
        applyPrint(p?.dateFormat, p?.decimals, p?.currency, p?.hsnColumn)

    fun inrFormat(): NumberFormat {
        val nf = NumberFormat.getNumberInstance(Locale("en", "IN"))
        // Min and max are equal, so amounts always show exactly printDecimals digits, e.g.
        // 1234567.5 at 2 decimals gives "12,34,567.50".
        nf.minimumFractionDigits = printDecimals
        nf.maximumFractionDigits = printDecimals
        return nf
    }

    /** Money with Indian digit grouping + the print currency sign, or "—" for missing/non-finite input. */
    fun money(value: Double?, inr: NumberFormat = inrFormat()): String {
        // NaN and infinities print as "—" rather than as a formatted number.
        if (value == null || !value.isFinite()) return "—"
        // A blank currency drops both the sign and the separating space.
        return if (printCurrency.isBlank()) inr.format(value) else "$printCurrency ${inr.format(value)}"
    }

    /** Reformat an API yyyy-mm-dd date per the saved print preset. */
    fun vyaparDate(raw: String?): String {
        if (raw.isNullOrBlank()) return "—"
        // take(10) drops any time suffix, e.g. "2026-05-21T10:00" splits into 2026, 05, 21.
        val p = raw.take(10).split("-")
        if (p.size != 3) return raw.take(10)
        val mon = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        // A non-numeric month maps to "Jan"; a numeric month outside 1..12 keeps its digits.
        val m = mon.getOrNull((p[1].toIntOrNull() ?: 1) - 1) ?: p[1]
        return when (printDateFormat) {
            "yyyy-mm-dd" -> raw.take(10)
            "dd/mm/yyyy" -> "${p[2]}/${p[1]}/${p[0]}"
            "dd mmm yyyy" -> "${p[2]} $m ${p[0]}"
            else -> "${p[2]}-${p[1]}-${p[0]}" // dd-mm-yyyy (default)
        }
    }

    /** "21 May 2026" banner date from an API yyyy-mm-dd string. */
    fun displayDate(raw: String?): String {
        if (raw.isNullOrBlank()) return "—"
        val ymd = raw.take(10)
        val parts = ymd.split("-")
        if (parts.size != 3) return ymd
        val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        // Unlike vyaparDate, this rejects bad months and drops the day's leading zero ("05"
        // becomes 5).
        val m = parts[1].toIntOrNull()?.minus(1)
        val d = parts[2].toIntOrNull()
        if (m == null || m !in 0..11 || d == null) return ymd
        return "$d ${months[m]} ${parts[0]}"   // "21 May 2026"
    }

    /** Quantity: "10" for whole numbers, Indian grouping otherwise. */
    fun qty(value: Double): String =
        if (kotlin.math.abs(value - value.toLong()) < 0.001)
            /**
             * Anything within 0.001 of its truncated value prints as a whole number, e.g. 2.0004
             * gives "2", but 2.9996 keeps its fraction.
             */
            NumberFormat.getNumberInstance(Locale("en", "IN")).format(value.toLong())
        else NumberFormat.getNumberInstance(Locale("en", "IN")).format(value)

    /** Percentage: drops the fraction for whole values ("18" not "18.0"). */
    fun pct(value: Double): String =
        if (kotlin.math.abs(value - value.toLong()) < 0.01) value.toLong().toString() else value.toString()

    /** "Total Sales For"/"Total Purchase From" style labels. */
    fun forLabel(title: String): String {
        // The match is case-insensitive; purchase-side titles read "From", all others read "For".
        val purchase = title.contains("purchase", true) ||
            title.contains("payment out", true) ||
            title.contains("expense", true)
        return if (purchase) "$title From" else "$title For"
    }

    /** Tax-invoice style documents get the HSN column + B2B tax summary. */
    fun isTaxInvoice(preview: DocPreview): Boolean =
        preview.header?.txnType == 1 ||
            (preview.header?.docTitle ?: "").contains("tax invoice", true)

    /** Effective unit rate shown in the item table: `rate` when positive, else
     *  derived from line total − tax + discount over qty. */
    fun lineRate(line: DocPreviewLine): Double {
        val rate = line.rate ?: 0.0
        if (rate > 0.0) return rate
        val qty = line.qty ?: 0.0
        val total = line.lineTotal ?: 0.0
        val tax = line.taxAmount ?: 0.0
        val disc = line.discountAmount ?: 0.0
        // The rate is derived only when qty and total are both positive, which avoids dividing by
        // zero. For example, total 1180, tax 180, discount 0 and qty 10 give 100.
        return if (qty > 0.0 && total > 0.0) (total - tax + disc) / qty else 0.0
    }

    /** Group taxable lines by their tax rate for the "tax amount" summary. */
    fun taxBreakdown(lines: List<DocPreviewLine>): List<Pair<Double, Double>> =
        lines.groupBy { it.taxPct ?: 0.0 }
            .map { (pct, ls) -> pct to ls.sumOf { it.taxAmount ?: 0.0 } }
            .filter { it.first > 0.009 && it.second > 0.009 }
            .sortedBy { it.first }

    /** Logo data-uri -> Bitmap for the PDF banner; null when absent/unparseable. */
    fun decodeLogoBitmap(logoUrl: String?): Bitmap? = decodeDataUriBitmap(logoUrl)

    /** data:image base64 -> Bitmap. */
    fun decodeDataUriBitmap(dataUri: String?): Bitmap? {
        val u = dataUri?.trim().orEmpty()
        if (u.isBlank()) return null
        return try {
            when {
                u.startsWith("data:image", true) -> {
                    // Without a "base64," marker, the whole trimmed string goes to the decoder.
                    val b64 = u.substringAfter("base64,", u)
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
                u.startsWith("http", true) -> null // remote URLs are not decoded
                else -> null
            }
        } catch (_: Exception) {
            // Malformed base64 throws here and yields null; bytes that aren't an image make
            // decodeByteArray return null.
            null
        }
    }

    /** Simple greedy word-wrap for the fixed-width PDF item table. */
    fun wrapText(text: String, maxChars: Int): List<String> {
        // Text that already fits is returned unsplit, whitespace included.
        if (text.length <= maxChars) return listOf(text)
        val parts = text.split("\\s+".toRegex())
        val lines = mutableListOf<String>()
        var cur = StringBuilder()
        for (word in parts) {
            cur = when {
                // A word longer than maxChars is never broken and overflows its own line.
                cur.isEmpty() -> cur.append(word)
                cur.length + 1 + word.length <= maxChars -> cur.append(' ').append(word)
                else -> { lines.add(cur.toString()); StringBuilder(word) }
            }
        }
        if (cur.isNotEmpty()) lines.add(cur.toString())
        // Whitespace-only text produces no words, so the fallback returns its first maxChars
        // characters.
        return lines.ifEmpty { listOf(text.take(maxChars)) }
    }
}
