package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Explicit serialized names keep the JSON keys fixed if properties are renamed; every field is
 * optional.
 */
data class TeamDutyLocationRequest(
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("accuracy") val accuracy: Double? = null,
    @SerializedName("mock") val mock: Boolean? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("approver") val approver: String? = null,
)
