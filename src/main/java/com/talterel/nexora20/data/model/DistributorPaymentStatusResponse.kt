package com.talterel.nexora20.data.model

/** Payment status response: success flag and the distributor blocks with their
 *  per-season, per-category breakdown. */
data class DistributorPaymentStatusResponse(
    val success: Boolean? = null,
    val data: DistributorPaymentStatusData? = null,
)
