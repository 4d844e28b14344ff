package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amount and qty are Double, so fractional quantities survive parsing.
 */
data class CiCategoryBucket(
    val name: String? = null,
    val amount: Double? = null,
    val qty: Double? = null,
    @SerializedName("line_count") val lineCount: Int? = null,
)
