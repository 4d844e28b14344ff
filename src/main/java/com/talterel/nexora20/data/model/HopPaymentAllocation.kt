package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * An amount of a payment allocated to one transaction.
 */
data class HopPaymentAllocation(
    @SerializedName("txn_id", alternate = ["party_txn_id"]) val txnId: Long,
    val amount: Double
)
