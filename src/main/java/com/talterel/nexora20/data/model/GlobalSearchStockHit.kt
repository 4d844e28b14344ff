package com.talterel.nexora20.data.model

/**
 * Every field defaults to null, so a hit with missing keys still deserializes.
 */
data class GlobalSearchStockHit(
    val id: Long? = null,
    val brand: String? = null,
    val product: String? = null,
    val colors: String? = null,
    val size: String? = null
)
