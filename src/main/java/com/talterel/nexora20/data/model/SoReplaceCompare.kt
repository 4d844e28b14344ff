package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * old and new map to JSON keys of the same name; renaming them breaks parsing.
 */
data class SoReplaceCompare(
    @SerializedName("so_number") val soNumber: String? = null,
    val old: SoCompareSlice? = null,
    val new: SoCompareSlice? = null,
    @SerializedName("delta_qty") val deltaQty: Double? = null,
    @SerializedName("delta_net") val deltaNet: Double? = null,
)
