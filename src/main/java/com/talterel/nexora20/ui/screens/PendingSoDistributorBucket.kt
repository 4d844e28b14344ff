package com.talterel.nexora20.ui.screens

/**
 * Top of the pending rollup, which nests seasons and then categories; totals are stored, not
 * derived.
 */
internal data class PendingSoDistributorBucket(
    val key: String,
    val name: String,
    val seasons: List<PendingSoSeasonBucket>,
    val pendingQty: Double,
    val pendingValue: Double,
    val soCount: Int,
)
