package com.talterel.nexora20.data.model

/**
 * Holds the failure text; message itself may still be null.
 */
data class DistributorSecondarySalesError(
    val message: String? = null,
)
