package com.talterel.nexora20.data.model

/**
 * The open "save the SO by Article Master match" prompt: the SO pack's buyer and the category and
 * season hints that go with the save.
 */
data class SoDirectAmConfirmPrompt(
    val buyerLabel: String? = null,
    val categoryHint: String? = null,
    val seasonHint: String? = null,
)
