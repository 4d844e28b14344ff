package com.talterel.nexora20.util

/**
 * Offline English words in the Indian numbering system for a typed amount.
 * null for a blank entry, "Enter a valid amount" for non-numeric or negative input;
 * 14875 → "Fourteen Thousand Eight Hundred Seventy Five Rupees only".
 */
fun amountInIndianRupeeWords(raw: String): String? {
    val n = raw.trim().replace(",", "").replace("₹", "").replace(" ", "")
    if (n.isBlank()) return null
    // The fraction is dropped: "149.99" gives 149. ".5" has an empty whole part and is rejected.
    val num = n.substringBefore('.').toLongOrNull() ?: return "Enter a valid amount"
    if (num < 0) return "Enter a valid amount"
    // This cap keeps crore at or below 999, within what the under-thousand helper spells.
    if (num > 9_999_999_999L) return "Amount too large"
    return numberToIndianWords(num) + " only"
}

/** 14875 → "Fourteen Thousand Eight Hundred Seventy Five Rupees". */
fun numberToIndianWords(n: Long): String {
    // Needed because every part below would be empty for 0.
    if (n == 0L) return "Zero Rupees"
    val ones = arrayOf(
        "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
        "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
        "Seventeen", "Eighteen", "Nineteen",
    )
    val tens = arrayOf(
        "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety",
    )
    // 1,23,45,67,890 gives crore 12, lakh 34, thousand 56, hundreds 789, plus one more crore
    // digit: crore 123.
    val crore = (n / 10_000_000).toInt()
    val lakh = ((n / 100_000) % 100).toInt()
    val thousand = ((n / 1_000) % 100).toInt()
    val hundreds = (n % 1_000).toInt()
    val parts = mutableListOf<String>()
    // Crore can reach 999 within the accepted range
    if (crore > 0) parts += numberToIndianWordsUnderThousand(ones, tens, crore) + " Crore"
    if (lakh > 0) parts += numberToIndianWordsUnderHundred(ones, tens, lakh) + " Lakh"
    if (thousand > 0) parts += numberToIndianWordsUnderHundred(ones, tens, thousand) + " Thousand"
    if (hundreds > 0) parts += numberToIndianWordsUnderThousand(ones, tens, hundreds)
    return parts.joinToString(" ").trim() + " Rupees"
}

private fun numberToIndianWordsUnderHundred(ones: Array<String>, tens: Array<String>, v: Int): String =
    when {
        v == 0 -> ""
        v < 20 -> ones[v]
        else -> {
            val t = tens[v / 10]
            val o = ones[v % 10]
            // Keeps 40 as "Forty" with no trailing space.
            if (o.isEmpty()) t else "$t $o"
        }
    }

private fun numberToIndianWordsUnderThousand(ones: Array<String>, tens: Array<String>, v: Int): String {
    if (v == 0) return ""
    val h = v / 100
    val rest = v % 100
    return when {
        h == 0 -> numberToIndianWordsUnderHundred(ones, tens, rest)
        rest == 0 -> "${ones[h]} Hundred"
        else -> "${ones[h]} Hundred ${numberToIndianWordsUnderHundred(ones, tens, rest)}"
    }
}
