package com.talterel.nexora20.ui.plan

/**
 * Server product catalog; absent fields leave billing disabled with no products.
 */
data class BillingProducts(
    val enabled: Boolean = false,
    val mode: String? = null,
    val products: List<BillingProduct> = emptyList()
)
