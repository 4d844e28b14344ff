package com.talterel.nexora20.data.model

/**
 * Lacks SerializedName, so JSON keys are the property names; category defaults to null.
 */
data class RfaNameRequest(
    val rfa: String,
    val name: String,
    val category: String? = null,
)
