package com.talterel.nexora20.data.model

/**
 * bills is null when the key is absent, which callers must tell apart from an empty list.
 */
data class HopOpenBillsData(
    val bills: List<HopOpenBill>? = null
)
