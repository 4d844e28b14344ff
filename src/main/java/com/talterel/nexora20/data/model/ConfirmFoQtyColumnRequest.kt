package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Remembers which quantity column a distributor's filled orders use for one category. */
data class ConfirmFoQtyColumnRequest(
    @SerializedName("distributor_id") val distributorId: Long,
    val category: String,
    @SerializedName("column_label") val columnLabel: String,
)
