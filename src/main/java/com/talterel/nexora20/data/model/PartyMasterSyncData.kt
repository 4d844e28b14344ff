package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin generates a no-argument constructor and an empty
 * instance is valid.
 */
data class PartyMasterSyncData(
    val fingerprint: String? = null,
    @SerializedName("distributor_count") val distributorCount: Int? = null,
    @SerializedName("retailer_count") val retailerCount: Int? = null,
    @SerializedName("distributor_max_id") val distributorMaxId: Long? = null,
    @SerializedName("retailer_max_id") val retailerMaxId: Long? = null
)
