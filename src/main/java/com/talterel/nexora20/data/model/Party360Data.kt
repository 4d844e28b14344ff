package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves keys missing from the JSON as null. party stays an
 * untyped JsonObject.
 */
data class Party360Data(
    val party: JsonObject?,
    @SerializedName("party_type") val partyType: String?,
    val phone: String?,
    val tracking: List<Party360Tracking>?,
    @SerializedName("filled_orders") val filledOrders: List<Party360FilledOrder>?,
    val visits: List<ExecutiveVisit>?,
    val outstanding: Party360Outstanding?
)
