package com.talterel.nexora20.data.model

/** A page of call list rows. */
data class CallListRowsPage(
    val total: Int? = null,
    val limit: Int? = null,
    val offset: Int? = null,
    val rows: List<CallListRow>? = null,
)
