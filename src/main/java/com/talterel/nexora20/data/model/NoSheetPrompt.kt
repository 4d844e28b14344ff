package com.talterel.nexora20.data.model

/**
 * plan and result may each be null; an absent unreadPdfs becomes an empty list.
 */
data class NoSheetPrompt(
    val plan: NoSheetData? = null,
    val result: NoSheetData? = null,
    val unreadPdfs: List<String> = emptyList()
)
