package com.talterel.nexora20.ui.screens

/**
 * Middle rollup level: held in a distributor bucket, holding category buckets with their totals.
 */
internal data class PendingSoSeasonBucket(
    val label: String,
    val categories: List<PendingSoCategoryBucket>,
    val pendingQty: Double,
    val pendingValue: Double,
    val soCount: Int,
)
