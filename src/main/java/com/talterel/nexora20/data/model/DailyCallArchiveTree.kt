package com.talterel.nexora20.data.model

/** Root of the archive tree (`years`). */
data class DailyCallArchiveTree(
    val years: List<DailyCallArchiveYear>? = null,
)
