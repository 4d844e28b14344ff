package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this from JSON; snake_case keys map via SerializedName, and absent keys stay null.
 */
data class DocPreviewPrint(
    val paper: String? = null,
    val copies: Int? = null,
    @SerializedName("copy_labels") val copyLabels: List<String>? = null,
    @SerializedName("date_format") val dateFormat: String? = null,
    val decimals: Int? = null,
    val currency: String? = null,
    val header: String? = null,
    @SerializedName("hsn_column") val hsnColumn: Boolean? = null,
    @SerializedName("margin_mm") val marginMm: Int? = null
)
