package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Totals and totalPieces are Double, so money carries floating-point rounding and pieces may be
 * fractional. Dates stay raw strings that are not parsed here.
 */
data class OrderLifecycleCiHeader(
    @SerializedName("invoice_no") val invoiceNo: String? = null,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("order_ref_no") val orderRefNo: String? = null,
    @SerializedName("buyer_name") val buyerName: String? = null,
    @SerializedName("buyer_gst") val buyerGst: String? = null,
    @SerializedName("consignee_name") val consigneeName: String? = null,
    @SerializedName("invoice_total") val invoiceTotal: Double? = null,
    @SerializedName("taxable_amount") val taxableAmount: Double? = null,
    @SerializedName("total_igst") val totalIgst: Double? = null,
    @SerializedName("total_pieces") val totalPieces: Double? = null,
)
