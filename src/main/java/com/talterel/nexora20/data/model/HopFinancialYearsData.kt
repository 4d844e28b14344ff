package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * An absent years key stays null.
 */
data class HopFinancialYearsData(val years: List<HopFinancialYear>? = null)

/** One financial year of the firm's books; id is what a close names, status "open" or "closed". */
data class HopFinancialYear(
    val id: Long? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("status") val status: String? = null,
)
