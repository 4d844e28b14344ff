package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * sheetId is a Long, so IDs beyond the Int range still parse.
 */
data class HopRateSupplier(
    @SerializedName("sheet_id") val sheetId: Long? = null,
    @SerializedName("supplier_name") val supplierName: String? = null,
)
