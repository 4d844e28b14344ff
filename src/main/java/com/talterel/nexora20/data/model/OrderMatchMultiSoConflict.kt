package com.talterel.nexora20.data.model

/**
 * runId and soNumbers are required; message is the only optional field.
 */
data class OrderMatchMultiSoConflict(
    val runId: Long,
    val soNumbers: List<String>,
    val message: String? = null,
)
