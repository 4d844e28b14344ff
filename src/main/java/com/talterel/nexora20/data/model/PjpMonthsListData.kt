package com.talterel.nexora20.data.model

/**
 * A missing months key yields null rather than an empty list.
 */
data class PjpMonthsListData(
    val months: List<String>? = null
)
