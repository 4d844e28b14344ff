package com.talterel.nexora20.ui.screens

/**
 * totalQty defaults to 0.0, so a caller that omits it reports zero quantity.
 */
data class OrderDeskCategoryBucket<T>(
    val label: String,
    val items: List<T>,
    val totalValue: Double,
    val totalQty: Double = 0.0,
)
