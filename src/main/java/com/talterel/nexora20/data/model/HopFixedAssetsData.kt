package com.talterel.nexora20.data.model

/**
 * A missing assets key leaves this null rather than an empty list, so callers must handle both.
 */
data class HopFixedAssetsData(
    val assets: List<HopFixedAsset>? = null
)
