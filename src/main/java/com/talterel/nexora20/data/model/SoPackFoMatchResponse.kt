package com.talterel.nexora20.data.model

/**
 * If the success key is missing, it reads as true. An explicit JSON null still yields null.
 */
data class SoPackFoMatchResponse(
    val success: Boolean? = true,
    val data: SoPackFoMatchData? = null,
    val error: ApiError? = null,
)
