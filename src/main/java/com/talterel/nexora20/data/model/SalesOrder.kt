package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * order_value is read into amount, so the JSON and Kotlin names differ.
 */
data class SalesOrder(
    @SerializedName("id") val id: Long?,
    @SerializedName("po_number") val poNumber: String?,
    @SerializedName("client_name") val clientName: String?,
    @SerializedName("order_value") val amount: Double?,
    val status: String?
)
