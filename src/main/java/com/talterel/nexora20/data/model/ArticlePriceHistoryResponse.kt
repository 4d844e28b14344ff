package com.talterel.nexora20.data.model

/**
 * Top-level response: { "history": [ {…}, … ] }
 */
data class ArticlePriceHistoryResponse(
    val history: List<ArticlePriceHistoryEntry>?
)
