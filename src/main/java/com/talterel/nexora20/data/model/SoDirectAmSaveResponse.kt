package com.talterel.nexora20.data.model

/**
 * A missing "success" reads as true, so check error as well.
 */
data class SoDirectAmSaveResponse(
    val success: Boolean? = true,
    val data: SoDirectAmSaveData? = null,
    val error: ApiError? = null,
)
