package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * sortOrder and builtin are null, not 0 or false, when their keys are absent.
 */
data class TaManualCategoryCatalogItem(
    val name: String? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
    val builtin: Boolean? = null,
)
