package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class TaMonthlySaveRequest(
    @SerializedName("year_month") val yearMonth: String,
    @SerializedName("distributor_name") val distributorName: String,
    @SerializedName("amount_rupees") val amountRupees: Double,
    val nick: String? = null,
)
