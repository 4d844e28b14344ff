package com.talterel.nexora20.data.model

/**
 * No annotations, so JSON keys must equal these names exactly, including lowercase exmill.
 */
data class OrderMatchSoTotal(
    val qty: Double? = null,
    val net: Double? = null,
    val gst: Double? = null,
    val total: Double? = null,
    val exmill: Double? = null
)
