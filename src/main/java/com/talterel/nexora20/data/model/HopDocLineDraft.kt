package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson maps these snake_case keys. Without a no-arg constructor it skips Kotlin defaults, so a
 * missing "tax_pct" gives 0.0, not 5.0, and "unit" gives null, not "Pcs". itemName can be null
 * despite its type. The defaults only apply when built in Kotlin.
 */
data class HopDocLineDraft(
    @SerializedName("item_name") val itemName: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("hsn") val hsn: String? = null,
    @SerializedName("qty") val qty: Double,
    @SerializedName("unit") val unit: String? = "Pcs",
    @SerializedName("rate") val rate: Double,
    @SerializedName("tax_pct") val taxPct: Double = 5.0,
    @SerializedName("tax_kind") val taxKind: String? = null,
    @SerializedName("custom") val custom: Map<String, String>? = null,
    @SerializedName("discount_amount") val discountAmount: Double = 0.0,
    @SerializedName("discount_pct") val discountPct: Double = 0.0,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("free_qty") val freeQty: Double = 0.0,
    @SerializedName("cess_pct") val cessPct: Double = 0.0,
    @SerializedName("batch_no") val batchNo: String? = null,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("serial_no") val serialNo: String? = null,
    @SerializedName("count_qty") val countQty: Double? = null,
    @SerializedName("model_no") val modelNo: String? = null,
    @SerializedName("size") val size: String? = null,
    @SerializedName("mfg_date") val mfgDate: String? = null,
    @SerializedName("product_id") val productId: Long? = null
)
