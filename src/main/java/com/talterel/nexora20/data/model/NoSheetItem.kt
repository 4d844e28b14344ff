package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
 * defaults for absent keys: soNumber becomes empty rather than null. compare stays an untyped
 * JsonObject.
 */
data class NoSheetItem(
    @SerializedName("so_number")
    val soNumber: String = "",
    val buyer: String? = null,
    @SerializedName("buyer_code")
    val buyerCode: String? = null,
    @SerializedName("distributor_id")
    val distributorId: Long? = null,
    @SerializedName("distributor_name")
    val distributorName: String? = null,
    @SerializedName("distributor_status")
    val distributorStatus: String? = null,
    val rfa: String? = null,
    @SerializedName("rfa_label")
    val rfaLabel: String? = null,
    @SerializedName("rfa_name")
    val rfaName: String? = null,
    val special: Boolean? = null,
    val category: String? = null,
    val qty: Double? = null,
    val net: Double? = null,
    @SerializedName("order_date")
    val orderDate: String? = null,
    val status: String? = null,
    val result: String? = null,
    val message: String? = null,
    val compare: JsonObject? = null
)
