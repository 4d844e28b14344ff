package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * lines is always sent; Gson omits a null target or category list unless serializeNulls is set.
 */
data class TaOthersLinesSaveRequest(
    val lines: List<TaOthersLineSaveItem>,
    @SerializedName("target_rupees")
    val targetRupees: Double? = null,
    val categories: List<TaManualCategoryAmount>? = null,
)
