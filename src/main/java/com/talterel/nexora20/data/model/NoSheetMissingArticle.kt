package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so rows that lack any key still parse.
 */
data class NoSheetMissingArticle(
    @SerializedName("so_number")
    val soNumber: String? = null,
    @SerializedName("material_code")
    val materialCode: String? = null,
    @SerializedName("item_name")
    val itemName: String? = null,
    @SerializedName("item_key")
    val itemKey: String? = null,
    val qty: Double? = null,
    val lines: Int? = null
)
