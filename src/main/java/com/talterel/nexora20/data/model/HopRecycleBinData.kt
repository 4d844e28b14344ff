package com.talterel.nexora20.data.model

/**
 * count is read as sent; nothing here ties it to the list sizes.
 */
data class HopRecycleBinData(
    val docs: List<HopRecycleDoc>? = null,
    val products: List<HopRecycleProduct>? = null,
    val count: Int? = null,
)
