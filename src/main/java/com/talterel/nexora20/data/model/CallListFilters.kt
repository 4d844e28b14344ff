package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each filter option set may be absent; statusCounts maps a status key to its integer count.
 */
data class CallListFilters(
    val states: List<String>? = null,
    val cities: List<String>? = null,
    @SerializedName("cities_by_state") val citiesByState: Map<String, List<String>>? = null,
    val districts: List<String>? = null,
    @SerializedName("status_counts") val statusCounts: Map<String, Int>? = null,
    @SerializedName("brand_options") val brandOptions: List<String>? = null,
    @SerializedName("deal_options") val dealOptions: List<String>? = null
)
