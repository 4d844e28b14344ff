package com.talterel.nexora20.data.model

/**
 * Success, data and error are all nullable, so a partial body still maps here.
 */
data class TaYearsResponse(
    val success: Boolean? = true,
    val data: TaYearsData? = null,
    val error: String? = null,
)
