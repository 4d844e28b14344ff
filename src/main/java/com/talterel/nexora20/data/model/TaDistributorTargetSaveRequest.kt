package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * nick is sent under its own name, and Gson's default settings leave it out when null.
 */
data class TaDistributorTargetSaveRequest(
    @SerializedName("distributor_name")
    val distributorName: String,
    @SerializedName("target_rupees")
    val targetRupees: Double,
    val nick: String? = null,
)
