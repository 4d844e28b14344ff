package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class SetDistributorTdsRequest(
    @SerializedName("distributor_id") val distributorId: Long,
    val season: String,
    val category: String,
    @SerializedName("tds_applicable") val tdsApplicable: Boolean
)
