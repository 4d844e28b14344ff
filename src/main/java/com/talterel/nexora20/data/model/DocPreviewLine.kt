package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields from the snake_case keys; all are nullable because keys missing from the JSON
 * stay null, so callers must handle absent amounts.
 */
data class DocPreviewLine(
    @SerializedName("line_no") val lineNo: Int?,
    @SerializedName("item_name") val itemName: String?,
    val description: String?,
    val hsn: String?,
    val qty: Double?,
    val unit: String?,
    val rate: Double?,
    @SerializedName("discount_amount") val discountAmount: Double?,
    @SerializedName("discount_pct") val discountPct: Double? = null,
    @SerializedName("own_discount") val ownDiscount: Double? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("tax_pct") val taxPct: Double?,
    @SerializedName("tax_amount") val taxAmount: Double?,
    @SerializedName("line_total") val lineTotal: Double?
)
