package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Line item of a CI. */
data class OrderLifecycleCiLineItem(
    @SerializedName("item_name") val itemName: String? = null,
    @SerializedName("item_key") val itemKey: String? = null,
    @SerializedName("material_code") val materialCode: String? = null,
    val qty: Double? = null,
    val value: Double? = null,
    val hsn: String? = null,
    val uom: String? = null,
    val rate: Double? = null,
    val amount: Double? = null,
    val taxable: Double? = null,
    @SerializedName("igst_amt") val igstAmt: Double? = null,
    @SerializedName("line_total") val lineTotal: Double? = null,
    @SerializedName("article_id") val articleId: Long? = null,
    @SerializedName("article_match") val articleMatch: CiArticleMatch? = null
) {
    /** Item key, else the first three words of the item name, else the material code, else "Item". */
    fun categoryLabel(): String =
        itemKey?.takeIf { it.isNotBlank() }
            ?: itemName?.trim()?.takeIf { it.isNotBlank() }
                ?.split(Regex("\\s+"))?.take(3)?.joinToString(" ")
            ?: materialCode?.takeIf { it.isNotBlank() }
            ?: "Item"

    /** Item name, else the material code, else the category label. */
    fun label(): String =
        itemName?.takeIf { it.isNotBlank() }
            ?: materialCode?.takeIf { it.isNotBlank() }
            ?: categoryLabel()
}
