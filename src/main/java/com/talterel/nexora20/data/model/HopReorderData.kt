package com.talterel.nexora20.data.model

/**
 * A missing items key leaves items null, not an empty list.
 */
data class HopReorderData(
    val days:  Int?                  = null,
    val items: List<HopReorderItem>? = null
)
