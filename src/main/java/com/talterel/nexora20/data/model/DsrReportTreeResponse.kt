package com.talterel.nexora20.data.model

/**
 * Report tree envelope; success starts true, and error holds failure details.
 */
data class DsrReportTreeResponse(
    val success: Boolean? = true,
    val data: DsrReportTreeData? = null,
    val count: Int? = null,
    val error: ApiError? = null
)
