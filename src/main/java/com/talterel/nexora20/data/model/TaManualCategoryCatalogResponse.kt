package com.talterel.nexora20.data.model

/**
 * Every field has a default, so Gson can use the no-arg constructor, and a missing success reads
 * as true.
 */
data class TaManualCategoryCatalogResponse(
    val success: Boolean? = true,
    val data: TaManualCategoryCatalogData? = null,
    val error: ApiError? = null,
    val message: String? = null,
)
