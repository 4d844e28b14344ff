package com.talterel.nexora20.data.model

/**
 * A missing success key reads as true, so its absence alone never signals failure.
 */
data class TaBreakupResponse(
    val success: Boolean? = true,
    val data: TaBreakupData? = null,
    val error: String? = null,
)
