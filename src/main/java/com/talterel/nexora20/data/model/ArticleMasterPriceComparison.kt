package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Values are Any?, so Gson keeps the raw JSON type; numbers arrive as Double.
 */
data class ArticleMasterPriceComparison(
    val field: String? = null,
    @SerializedName("upload_value")
    val uploadValue: Any? = null,
    @SerializedName("existing_value")
    val existingValue: Any? = null,
    val status: String? = null
)
