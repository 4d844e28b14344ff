package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys missing from the JSON stay null.
 */
data class TaCreateYearData(
    @SerializedName("year_id")
    val yearId: Long? = null,
    val year: String? = null,
    val target: Double? = null,
)
