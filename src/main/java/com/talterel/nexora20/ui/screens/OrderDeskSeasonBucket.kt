package com.talterel.nexora20.ui.screens

/**
 * categories defaults to empty, so a season may have no category breakdown.
 */
data class OrderDeskSeasonBucket<T>(
    val label: String,
    val items: List<T>,
    val totalQty: Double,
    val totalValue: Double,
    val categories: List<OrderDeskCategoryBucket<T>> = emptyList(),
)
