package com.talterel.nexora20.data.model

/**
 * streamSoCounts may be null even when mixedStreams is true. Nothing here links the two.
 */
data class SoPackFoPickPrompt(
    val buyerLabel: String,
    val candidates: List<FilledOrderSummary>,
    val mixedStreams: Boolean = false,
    val streamSoCounts: Map<String, Int>? = null,
)
