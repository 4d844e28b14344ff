package com.talterel.nexora20.data.model

/**
 * A missing "cheques" key yields null rather than an empty list, so callers must handle both.
 */
data class HopChequesData(
    val cheques: List<HopCheque>? = null
)
