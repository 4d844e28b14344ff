package com.talterel.nexora20.data.model

/**
 * One side (old or new) of an SO replace comparison; deltas in SoReplaceCompare are new minus old.
 */
data class SoCompareSlice(
    val qty: Double? = null,
    val net: Double? = null,
)
