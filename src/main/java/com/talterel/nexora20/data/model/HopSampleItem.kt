package com.talterel.nexora20.data.model

/**
 * qty is a Double so fractional amounts fit; 1.0 applies when a caller omits it.
 */
data class HopSampleItem(
    val name: String,
    val qty: Double = 1.0,
    val unit: String? = null,
    val notes: String? = null
)
