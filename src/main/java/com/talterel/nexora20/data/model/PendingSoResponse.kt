package com.talterel.nexora20.data.model

/**
 * A missing success key defaults to true, but an explicit JSON null gives null.
 */
data class PendingSoResponse(
    val success: Boolean? = true,
    val data: PendingSoData? = null,
    val error: ApiError? = null
)
