package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * cards and count are read separately; nothing here ties count to the size of cards.
 */
data class DistributorZoneData(
    @SerializedName("year_id")
    val yearId: Long? = null,
    @SerializedName("fy_label")
    val fyLabel: String? = null,
    val years: List<DistributorZoneYear>? = null,
    val unit: String? = null,
    val cards: List<DistributorZoneCard>? = null,
    val count: Int? = null
)
