package com.talterel.nexora20.ui.screens

/**
 * Holds a signature string beside the buckets; data-class equality compares both.
 */
internal data class PendingSoRollupSnapshot(
    val signature: String,
    val buckets: List<PendingSoDistributorBucket>,
)
