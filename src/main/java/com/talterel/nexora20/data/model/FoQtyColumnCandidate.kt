package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is optional; a missing column index stays null.
 */
data class FoQtyColumnCandidate(
    @SerializedName("column_index")
    val columnIndex: Int? = null,
    @SerializedName("column_label")
    val columnLabel: String? = null,
    val kind: String? = null
)
