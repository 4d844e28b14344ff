package com.talterel.nexora20.data.model

/**
 * Wraps the single month row an upsert returns; entry may be null.
 */
data class DistributorSecondarySalesUpsertData(
    val entry: DistributorSecondarySalesMonth? = null,
)
