package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so each consumer must handle a missing month, rows or unit.
 */
data class TaMonthlyData(
    @SerializedName("year_month") val yearMonth: String? = null,
    val rows: List<TaMonthlyRow>? = null,
    @SerializedName("input_unit") val inputUnit: String? = null,
)
