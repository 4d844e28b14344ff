package com.talterel.nexora20.data.model

/** JSON body of a bulk delete response. */
data class BulkDeleteResponse(
    val status: String? = null,
    val deleted: Int? = null,
    val error: String? = null
)
