package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Renaming the unannotated season or category also renames their JSON keys.
 */
data class SetDistributorCdRateRequest(
    @SerializedName("distributor_id") val distributorId: Long,
    val season: String,
    val category: String,
    @SerializedName("cd_percent") val cdPercent: Double
)
