package com.talterel.nexora20.data.model

/**
 * Both fields are nullable, so callers must handle a missing data block even when success is true.
 */
data class GrievanceListResponse(
    val success: Boolean? = null,
    val data: GrievanceListData? = null
)
