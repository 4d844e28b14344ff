package com.talterel.nexora20.data.model

/**
 * success defaults to true in constructor calls but is nullable, so check for null.
 */
data class FyOverviewResponse(
    val success: Boolean? = true,
    val data: FyOverviewData?
)
