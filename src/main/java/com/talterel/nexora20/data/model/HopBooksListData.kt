package com.talterel.nexora20.data.model

/** The list of available books reports. */
data class HopBooksListData(
    val reports: List<HopBooksReportMeta>? = null,
)
