package com.talterel.nexora20.data.model

/**
 * With every parameter defaulted, Gson uses the no-arg constructor, so a missing "success" reads
 * as true.
 */
data class SoDirectAmPreviewResponse(
    val success: Boolean? = true,
    val data: SoDirectAmPreviewData? = null,
    val error: ApiError? = null,
)
