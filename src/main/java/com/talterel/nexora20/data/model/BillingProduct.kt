package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One product in `data.products` */
data class BillingProduct(
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("days") val days: Int? = null,
    @SerializedName("seats") val seats: Int? = null,
    @SerializedName("price_paise") val pricePaise: Long? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("active") val active: Boolean = true,
    @SerializedName("sort") val sort: Int? = null,
    @SerializedName("renewable") val renewable: Boolean = false,
    @SerializedName("period_label") val periodLabel: String? = null
)
