package com.talterel.nexora20.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Only filledOrderId and soPack are required. soPack is a raw JsonObject, so its contents pass
 * through without typed checks.
 */
data class SoPackFoMatchRequest(
    @SerializedName("filled_order_id") val filledOrderId: Long,
    @SerializedName("so_pack") val soPack: JsonObject,
    @SerializedName("so_buyer_label") val soBuyerLabel: String? = null,
    @SerializedName("so_source_filename") val soSourceFilename: String? = null,
    @SerializedName("confirm_action") val confirmAction: String? = null,
    @SerializedName("parent_so_number") val parentSoNumber: String? = null,
)
