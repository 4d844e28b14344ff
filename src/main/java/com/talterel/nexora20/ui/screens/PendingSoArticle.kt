package com.talterel.nexora20.ui.screens

/**
 * Quantity and value for one named article.
 */
data class PendingSoArticle(
    val name: String,
    val qty: Double,
    val value: Double,
)
