package com.talterel.nexora20.data.model

/**
 * Keys missing from the JSON stay null, so read ok and error first.
 */
data class PaymentCollectionResponse(
    val ok: Boolean? = null,
    val distributors: List<PaymentCollectionDistributor>? = null,
    val summary: PaymentCollectionSummary? = null,
    val error: String? = null
)
