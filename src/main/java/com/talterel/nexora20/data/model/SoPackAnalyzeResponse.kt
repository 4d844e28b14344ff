package com.talterel.nexora20.data.model

/**
 * A missing success key reads as null, not true, because Gson skips the constructor.
 */
data class SoPackAnalyzeResponse(
    val success: Boolean? = true,
    val data: SoPackAnalyzeData?,
    val error: ApiError? = null,
)
