package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Keys without SerializedName, such as zone and note, must match JSON names exactly.
 */
data class PjpMonthMeta(
    @SerializedName("year_month") val yearMonth: String? = null,
    @SerializedName("sm_name") val smName: String? = null,
    val zone: String? = null,
    val title: String? = null,
    val note: String? = null
)
