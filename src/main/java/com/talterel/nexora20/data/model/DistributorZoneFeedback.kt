package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The text and source properties bind to JSON keys spelled exactly as named.
 */
data class DistributorZoneFeedback(
    @SerializedName("visit_id")
    val visitId: Long? = null,
    @SerializedName("visit_date")
    val visitDate: String? = null,
    val text: String? = null,
    val source: String? = null
)
