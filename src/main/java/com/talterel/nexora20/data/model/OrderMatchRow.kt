package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class OrderMatchRow(
    val brand: String? = null,
    val size: String? = null,
    @SerializedName("match_key_brand") val matchKeyBrand: String? = null,
    @SerializedName("fo_qty") val foQty: Double? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("delta_qty") val deltaQty: Double? = null,
    @SerializedName("fo_exmill_value") val foExmillValue: Double? = null,
    @SerializedName("so_net_amount") val soNetAmount: Double? = null,
    @SerializedName("delta_value") val deltaValue: Double? = null,
    val status: String? = null,
    @SerializedName("so_numbers") val soNumbers: List<String>? = null,
    @SerializedName("so_breakdown") val soBreakdown: List<OrderMatchSoBreakdown>? = null,
) {
    /**
     * Joins non-null brand and size, e.g. "X · M"; blank results fall back to "Line".
     */
    fun label(): String = listOfNotNull(brand, size).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Line" }

    /**
     * Example: [" 12", "so9", "12"] gives "SO 12, so9"; returns null when nothing non-blank
     * remains.
     */
    fun soNumbersLabel(): String? =
        soNumbers.orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .map { if (it.startsWith("SO", ignoreCase = true)) it else "SO $it" }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(", ")

    /**
     * Trimmed, case-insensitive match; first hit wins, null when absent.
     */
    fun breakdownFor(soNumber: String): OrderMatchSoBreakdown? =
        soBreakdown?.firstOrNull { it.soNumber?.trim()?.equals(soNumber.trim(), ignoreCase = true) == true }
}
