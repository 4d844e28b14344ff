package com.talterel.nexora20.ui.screens

/**
 * latest is nullable, so a bucket may exist without any latest item.
 */
data class OrderDeskDistributorBucket<T>(
    val key: String,
    val name: String,
    val latest: T?,
    val seasons: List<OrderDeskSeasonBucket<T>>,
    val totalQty: Double,
    val totalValue: Double,
    val orderCount: Int,
)
