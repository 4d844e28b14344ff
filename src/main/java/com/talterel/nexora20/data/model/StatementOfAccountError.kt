package com.talterel.nexora20.data.model

/**
 * Error body of a failed response; message may be null when absent.
 */
data class StatementOfAccountError(
    val message: String? = null,
)
