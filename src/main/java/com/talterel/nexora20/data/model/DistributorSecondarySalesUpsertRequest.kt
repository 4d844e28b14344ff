package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only distributorId is renamed; year, month, amount and note go out under their Kotlin names.
 */
data class DistributorSecondarySalesUpsertRequest(
    @SerializedName("distributor_id")
    val distributorId: Long,
    val year: Int,
    val month: Int,
    val amount: Double,
    val note: String? = null
)
