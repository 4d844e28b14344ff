package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One distributor block of the payment status data. */
data class DistributorPaymentStatusItem(
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val seasons: List<DistributorPaymentSeason>? = null,
    @SerializedName("unlinked_payments") val unlinkedPayments: List<UnlinkedDistributorPayment>? = null,
)
