package com.talterel.nexora20.data.model

/**
 * Holds the year folders; null means the years key was absent.
 */
data class DsrReportTreeData(
    val years: List<DsrReportYearFolder>? = null
)
