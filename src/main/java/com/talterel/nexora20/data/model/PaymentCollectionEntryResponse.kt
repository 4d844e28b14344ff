package com.talterel.nexora20.data.model

/**
 * Every field is nullable, so any key the server omits reads as null.
 */
data class PaymentCollectionEntryResponse(
    val ok: Boolean? = null,
    val entry: PaymentCollectionEntry? = null,
    val deleted: PaymentCollectionEntry? = null,
    val error: String? = null
)
