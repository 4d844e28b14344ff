package com.talterel.nexora20.data.model

/** One report-catalog row. */
data class HopBooksReportMeta(
    val key: String? = null,
    val title: String? = null,
)
