package com.talterel.nexora20.ui.screens

/**
 * The two ids default to null, so a line can be built without them.
 */
data class PendingSoLine(
    val soNumber: String,
    val distributorName: String,
    val season: String,
    val category: String,
    val articles: List<PendingSoArticle>,
    val pendingQty: Double,
    val pendingValue: Double,
    val matchRunId: Long? = null,
    val trackingId: Long? = null,
)
