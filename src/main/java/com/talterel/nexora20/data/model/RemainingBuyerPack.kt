package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * soPack stays a raw JsonObject, so its inner keys are never mapped to typed fields.
 */
data class RemainingBuyerPack(
    @SerializedName("buyer_label") val buyerLabel: String? = null,
    @SerializedName("so_pack") val soPack: JsonObject? = null,
    @SerializedName("so_count") val soCount: Int? = null,
    @SerializedName("line_rows") val lineRows: Int? = null
)
