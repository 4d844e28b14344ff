package com.talterel.nexora20.data.model

/**
 * A missing success key stays true, but an explicit JSON null gives null.
 */
data class TaDistributorTargetsResponse(
    val success: Boolean? = true,
    val data: TaDistributorTargetsData? = null,
    val error: String? = null,
)
