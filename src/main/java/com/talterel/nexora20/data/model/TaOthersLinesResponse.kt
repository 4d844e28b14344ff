package com.talterel.nexora20.data.model

/**
 * success defaults to true, so an object built without it counts as successful.
 */
data class TaOthersLinesResponse(
    val success: Boolean? = true,
    val data: TaOthersLinesData? = null,
    val error: String? = null,
    val message: String? = null,
)
