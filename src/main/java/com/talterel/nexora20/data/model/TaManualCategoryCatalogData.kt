package com.talterel.nexora20.data.model

/**
 * Both fields are optional and stay null when the JSON omits them.
 */
data class TaManualCategoryCatalogData(
    val catalog: List<TaManualCategoryCatalogItem>? = null,
    val category: TaManualCategoryCatalogItem? = null,
)
