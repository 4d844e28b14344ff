package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so an absent amount reads as null, not zero. Nothing here derives
 * cd_amount, tds_amount or outstanding from the other fields.
 */
data class DistributorPaymentCategory(
    val category: String? = null,
    @SerializedName("so_total") val soTotal: Double? = null,
    @SerializedName("so_net") val soNet: Double? = null,
    @SerializedName("cd_percent") val cdPercent: Double? = null,
    @SerializedName("cd_amount") val cdAmount: Double? = null,
    @SerializedName("bill_after_cd") val billAfterCd: Double? = null,
    @SerializedName("tds_applicable") val tdsApplicable: Boolean? = null,
    @SerializedName("tds_percent") val tdsPercent: Double? = null,
    @SerializedName("tds_amount") val tdsAmount: Double? = null,
    @SerializedName("paid_total") val paidTotal: Double? = null,
    val outstanding: Double? = null,
    val deposits: List<DistributorPaymentDeposit>? = null,
)
