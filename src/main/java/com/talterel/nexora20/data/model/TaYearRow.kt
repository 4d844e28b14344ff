package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a row lacking any key still maps; the year has three wire names and
 * the target two.
 */
data class TaYearRow(
    val id: Long? = null,
    val year: String? = null,
    @SerializedName("financial_year") val financialYear: String? = null,
    @SerializedName("display_year") val displayYear: String? = null,
    val target: Double? = null,
    @SerializedName("target_amount") val targetAmount: Double? = null,
) {
    /** First non-blank of display year, financial year and year; "FY" when all are blank. */
    fun label(): String =
        displayYear?.takeIf { it.isNotBlank() }
            ?: financialYear?.takeIf { it.isNotBlank() }
            ?: year?.takeIf { it.isNotBlank() }
            ?: "FY"
}
