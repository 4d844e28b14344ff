package com.talterel.nexora20.data.model

/**
 * Every field is nullable, and success defaults to true, so check error as well.
 */
data class NoSheetResponse(
    val success: Boolean? = true,
    val data: NoSheetData? = null,
    val error: ApiError? = null,
)
