package com.talterel.nexora20.ui.screens

/**
 * A CI row missing its season/category, with suggested values for both.
 */
data class UnassignedCi(
    val trackingId: Long?,
    val invoiceDate: String?,
    val distributorId: Long?,
    val distributorName: String,
    val invoiceNo: String,
    val soNumber: String,
    val gross: Double,
    val suggestedSeason: String?,
    val suggestedCategory: String?,
)
