package com.talterel.nexora20.data.model

/**
 * Every field is optional and stays null when the payload omits it.
 */
data class HopLinkHint(
    val text: String? = null,
    val same: Boolean? = null,
    val amount: Double? = null,
    val count: Int? = null,
)
