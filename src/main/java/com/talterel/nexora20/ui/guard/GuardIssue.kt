package com.talterel.nexora20.ui.guard

/**
 * Every parameter has a default, so fields absent from the JSON keep these values.
 */
data class GuardIssue(
    val id: Long = 0,
    val area: String = "",
    val type: String? = null,
    val severity: String = "info",
    val title: String = "",
    val detail: String? = null,
    val link: String? = null,
    val amount: Double? = null,
    val status: String = "open",
    val action: GuardAction? = null,
)
