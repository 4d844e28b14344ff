package com.talterel.nexora20.data.model

/** Result of logging a payment deposit: success flag or an error message. */
data class DistributorPaymentDepositResponse(
    val success: Boolean? = null,
    val error: DistributorPaymentError? = null,
)
