package com.talterel.nexora20.ui.screens

/**
 * The pending totals are stored here, not worked out from lines.
 */
data class PendingSoCategoryBucket(
    val label: String,
    val lines: List<PendingSoLine>,
    val pendingQty: Double,
    val pendingValue: Double,
)
