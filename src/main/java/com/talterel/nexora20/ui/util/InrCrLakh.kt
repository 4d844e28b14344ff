package com.talterel.nexora20.ui.util

import java.util.Locale

/**
 * Indian numbering helpers: conversion between rupees and lakhs, and display in
 * Crore / Lakh / Thousand units.
 */
object InrCrLakh {
    const val LAKH = 100_000.0
    const val CRORE = 10_000_000.0

    fun rupeesToLakhs(rupees: Double): Double = rupees / LAKH

    fun lakhsToRupees(lakhs: Double): Double = lakhs * LAKH

    /** Whole rupees split into Indian units, e.g. “1 Lakh 50 Thousand”. */
    fun narrate(rupees: Double?): String {
        // Rounds to whole rupees, so 149999.6 narrates as "1 Lakh 50 Thousand". Null, zero and
        // negative amounts all give "0".
        var n = kotlin.math.round(rupees ?: 0.0).toLong()
        if (n <= 0L) return "0"
        val cr = n / 10_000_000L
        n %= 10_000_000L
        val lak = n / 100_000L
        n %= 100_000L
        val th = n / 1000L
        n %= 1000L
        val h = n / 100L
        n %= 100L
        val parts = buildList {
            if (cr > 0) add("$cr Crore")
            if (lak > 0) add("$lak Lakh")
            if (th > 0) add("$th Thousand")
            if (h > 0) add("$h Hundred")
            if (n > 0) add("$n")
        }
        return if (parts.isEmpty()) "0" else parts.joinToString(" ")
    }

    fun narrateFromLakhs(lakhs: Double?): String =
        narrate(lakhsToRupees(lakhs ?: 0.0))

    /** Short ₹ label in Crore / Lakh, or grouped rupees below one lakh. */
    fun compact(rupees: Double?): String {
        val r = rupees ?: 0.0
        // Null, zero, negative and sub-half-rupee amounts all show a dash instead of ₹0.
        if (r < 0.5) return "—"
        return when {
            // 25,000,000 rupees shows as "₹2.50 Cr". The Lakh branch likewise divides by LAKH and
            // keeps two decimals.
            r >= CRORE -> "₹${twoDecimals(r / CRORE)} Cr"
            r >= LAKH -> "₹${twoDecimals(r / LAKH)} Lakh"
            // Locale.US gives comma thousands grouping, so 12345.6 rounds to "₹12,346".
            r >= 1000.0 -> "₹${String.format(Locale.US, "%,.0f", r)}"
            else -> "₹${r.toLong()}"
        }
    }

    fun compactFromLakhs(lakhs: Double?): String =
        compact(lakhsToRupees(lakhs ?: 0.0))

    private fun twoDecimals(value: Double): String =
        String.format(Locale.US, "%.2f", value)

    const val OTHERS_NAME = "Others"
}
