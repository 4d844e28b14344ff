package com.talterel.nexora20.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import java.util.Locale
import kotlin.math.abs

private const val MIC_GAP_AFTER_WORDS_MS = 1800L

private const val MIC_PAUSE_MS = 2000L

private const val MIC_START_MS = 8000L

private val WAKE_PHRASE = Regex(
    "(?i)^\\s*((hey|hi|ok|okay)\\s+nexora|(ask|talk to)\\s+(nexora|jarvis))\\b[,:!.\\s]*"
)

internal val MIC_TOKEN = Any()

/**
 * Returns (wake phrase present, command with a leading wake phrase removed), e.g. "Hey Nexora,
 * show GST" gives (true, "show GST"). Without a wake phrase the command is the trimmed input.
 */
fun parseHeyNexoraUtterance(raw: String): Pair<Boolean, String> {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return false to ""
    val hasWake = WAKE_PHRASE.containsMatchIn(trimmed)
    val command = WAKE_PHRASE.replace(trimmed, "").trim()
    return hasWake to command
}

// Spells out an amount using the Indian grouping (crore, lakh, thousand).
private fun numberToIndianWords(amount: Long): String {
    if (amount == 0L) return "Zero"
    val isNegative = amount < 0
    var n = abs(amount)
    // Example: 12,345,678 splits into 1 crore, 23 lakh, 45 thousand and 678.
    val crore = n / 10_000_000; n %= 10_000_000
    val lakh = n / 100_000; n %= 100_000
    val thousand = n / 1_000; n %= 1_000
    val hundred = n
    val parts = mutableListOf<String>()
    if (crore > 0) parts.add("${threeDigitWords(crore.toInt())} Crore")
    if (lakh > 0) parts.add("${threeDigitWords(lakh.toInt())} Lakh")
    if (thousand > 0) parts.add("${threeDigitWords(thousand.toInt())} Thousand")
    if (hundred > 0) parts.add(threeDigitWords(hundred.toInt()))
    val prefix = if (isNegative) "Minus " else ""
    return prefix + parts.joinToString(" ")
}

private val ONES_WORDS = arrayOf(
    "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
    "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
    "Seventeen", "Eighteen", "Nineteen"
)

private val TENS_WORDS = arrayOf(
    "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
)

private fun twoDigitWords(n: Int): String {
    return when {
        n < 20 -> ONES_WORDS[n]
        else -> "${TENS_WORDS[n / 10]}${if (n % 10 != 0) " ${ONES_WORDS[n % 10]}" else ""}"
    }
}

/**
 * Example: 305 gives "Three Hundred Five". Zero gives an empty string.
 */
private fun threeDigitWords(n: Int): String {
    val h = n / 100
    val rem = n % 100
    val hundredPart = if (h > 0) "${ONES_WORDS[h]} Hundred" else ""
    val remPart = if (rem > 0) {
        if (hundredPart.isNotEmpty()) " ${twoDigitWords(rem)}" else twoDigitWords(rem)
    } else ""
    return "$hundredPart$remPart"
}

private val MARKDOWN_BOLD_RE = Regex("\\*\\*(.+?)\\*\\*")

private val RUPEE_SHORTHAND_RE = Regex("(?:₹|Rs\\.?)\\s*(\\d+(?:\\.\\d+)?)\\s*(Crore|Cr|Lakh|Lac)\\b", RegexOption.IGNORE_CASE)

private val RUPEE_FULL_RE = Regex("(?:₹|Rs\\.?)\\s*([\\d,]+)")

fun parseSimpleMarkdownBold(text: String): AnnotatedString {
    val builder = AnnotatedString.Builder()
    var lastEnd = 0
    // The lazy group pairs each ** with the next one, so "**a** and **b**" gives two bold runs. An
    // unpaired ** stays literal.
    for (match in MARKDOWN_BOLD_RE.findAll(text)) {
        builder.append(text.substring(lastEnd, match.range.first))
        builder.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(match.groupValues[1])
        }
        // range.last is inclusive, hence the +1.
        lastEnd = match.range.last + 1
    }
    builder.append(text.substring(lastEnd))
    return builder.toAnnotatedString()
}

private fun expandRupeeUnit(unit: String): String {
    // The regex only admits Crore, Cr, Lakh or Lac, so every other unit here is a lakh spelling.
    return when (unit.lowercase(Locale.ROOT)) {
        "cr", "crore" -> "Crore"
        else -> "Lakh"
    }
}

fun rupeeAmountsToIndianWords(text: String): String {
    // Shorthand must run first: its output starts with "Rupees", not ₹ or Rs, so the full-amount
    // pass cannot match it again.
    val withShorthand = RUPEE_SHORTHAND_RE.replace(text) { match ->
        val number = match.groupValues[1]
        val unit = expandRupeeUnit(match.groupValues[2])
        "Rupees $number $unit"
    }
    return RUPEE_FULL_RE.replace(withShorthand) { match ->
        val numStr = match.groupValues[1].replace(",", "")
        val amount = numStr.toLongOrNull()
        // Digit strings too long for a Long parse to null and are left unchanged.
        if (amount != null) "Rupees ${numberToIndianWords(amount)}" else match.value
    }
}

private val ASK_VOICE_WORDS = arrayListOf(
    "GST", "GSTR-1", "GSTR-3B", "GSTR-2B", "CA", "Excel", "PDF", "file", "bill",
    "last bill", "invoice", "month", "last month", "this month", "sale", "purchase",
    "ledger", "outstanding", "stock", "payment", "receipt", "expense", "profit",
    "balance sheet", "day book", "download", "share", "mail", "email",
    "bhej do", "bana do", "dikhao", "kitni", "kitna", "baaki",
    "party", "customer", "supplier", "report", "HSN"
)
