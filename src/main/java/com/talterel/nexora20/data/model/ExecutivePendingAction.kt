package com.talterel.nexora20.data.model

data class ExecutivePendingAction(
    val type: String?,
    val severity: String?,
    val title: String?,
    val detail: String?
)
