package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so keys absent from the JSON stay null.
 */
data class HopFixedAsset(
    val id: Long? = null,
    val name: String? = null,
    @SerializedName("purchase_cost") val purchaseCost: Double? = null,
    @SerializedName("accumulated_dep") val accumulatedDep: Double? = null,
    @SerializedName("book_value") val bookValue: Double? = null,
    @SerializedName("life_months") val lifeMonths: Int? = null
)
