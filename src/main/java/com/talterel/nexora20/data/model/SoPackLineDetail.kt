package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// ── SO PARSER ─────────────────────────────────────────────────────────────

data class SoPackLineDetail(
    @SerializedName("so_number")     val soNumber: String? = null,
    @SerializedName("material_code") val materialCode: String? = null,
    @SerializedName("product_name")  val productName: String? = null,
    @SerializedName("product_detail") val productDetail: String? = null,
    @SerializedName("design_code")   val designCode: String? = null,
    @SerializedName("colour_code")   val colourCode: String? = null,
    @SerializedName("variant_kind")  val variantKind: String? = null,
    @SerializedName("design_count")  val designCount: Int? = null,
    @SerializedName("colour_count")  val colourCount: Int? = null,
    val qty: Double? = null,
    val rate: Double? = null,
    @SerializedName("net_amount")    val netAmount: Double? = null,
    @SerializedName("gst_amount")    val gstAmount: Double? = null,
    @SerializedName("total_amount")  val totalAmount: Double? = null,
    @SerializedName("source_pdf")    val sourcePdf: String? = null,
    @SerializedName("buyer_name")    val buyerName: String? = null,
)
