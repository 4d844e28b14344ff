package com.talterel.nexora20.data.model

/**
 * Error detail for a failed deposit; message is nullable and may be absent.
 */
data class DistributorPaymentError(
    val message: String? = null,
)
