package com.talterel.nexora20.data.model

/**
 * Each list is null rather than empty when the response omits it.
 */
data class HopRateCompareData(
    val suppliers: List<HopRateSupplier>? = null,
    val products: List<HopRateProduct>? = null,
    val summary: HopRateCompareSummary? = null,
)
