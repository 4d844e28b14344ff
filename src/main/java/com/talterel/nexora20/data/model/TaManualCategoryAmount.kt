package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class TaManualCategoryAmount(
    val name: String? = null,
    val category: String? = null,
    @SerializedName("amount_lakhs") val amountLakhs: Double? = null,
    @SerializedName("amount_rupees") val amountRupees: Double? = null,
) {
    /**
     * A null or blank name falls back to category, then to an empty string.
     */
    fun label(): String = name?.takeIf { it.isNotBlank() } ?: category.orEmpty()
}
